/*
 * Drives the "use as ringtone, notification or alarm sound" context-menu items of Audio533438 and
 * checks their results: a file copied to public storage, a media-store row flagged with the right
 * sound type, and the system default pointing at that row. A local receiver records every
 * broadcast SetRingtoneService sends, so each test can also check whether the copy succeeded or
 * failed. The tests cover asset and remote sources, a remote file served from the download cache,
 * refusals shown as toasts, and the write-settings and storage permission dialogs. Each test
 * starts with storage granted and a fresh LocalServer, which is closed afterwards.
 */
package com.syvivel.lagujihanaudy;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.syvivel.lagujihanaudy.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted in setUp and denied by the tests that walk through the permission request.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with actions in arrival order, so tests can assert both which broadcasts were sent
     * and how many.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AppHost host;
    private LocalServer server;
    private Audio533438 activity;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        server = new LocalServer();
        // Storage starts granted so the plain tests go straight to the copy; permission tests deny
        // it again first.
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Listing the default category lets broadcasts that carry it still match, since every
        // category on an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The activity is built only after the receiver is registered, so no broadcast from its
        // startup is missed.
        activity = Robolectric.buildActivity(Audio533438.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void notificationSoundIsCopiedAndMadeDefault() throws IOException {
        // Row 0 is the asset "Track One"; the menu item is picked by its string resource.
        choose(0, audio_context_menu_notification_sound);
        assertSoundSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "Track One.wav", asset("track_one.wav"));
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
    }

    @Test
    public void ringtoneFromAssetAlarmFromRemoteFileOrItsCachedCopy() throws IOException {
        byte[] served = "served".getBytes();
        // The server answers before any menu choice, because the alarm copy of row 2 downloads
        // this path.
        server.answer("/remote_track.wav", 200, "audio/wav", served);
        choose(1, audio_context_menu_ringtone);
        choose(2, audio_context_menu_alarm_sound);
        assertSoundSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "Track Two.wav", asset("track_two.wav"));
        assertSoundSet(TYPE_ALARM, DIRECTORY_ALARMS, "Remote Track.wav", served);

        // Once downloaded, the alarm is copied from the cache, not the server
        choose(2, audio_context_menu_download);
        String url = LocalServer.BASE + "/remote_track.wav";
        host.settleUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));
        // Switching the server to 404 proves the second copy cannot have come from the network.
        server.answer("/remote_track.wav", 404, "text/plain", new byte[0]);
        choose(2, audio_context_menu_alarm_sound);
        assertSoundSet(TYPE_ALARM, DIRECTORY_ALARMS, "Remote Track.wav", served);
    }

    @Test
    public void refusalsShowToastsAndSetNothing() {
        choose(3, audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be used as a notification sound", ShadowToast.getTextOfLatestToast());
        // With storage removed the request stops before the service runs, so only the toast
        // changes.
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        choose(0, audio_context_menu_alarm_sound);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);

        // Telephony gone while storage is asked for: a toast, then no ringtone item
        shadowOf(app).denyPermissions(STORAGE);
        choose(0, audio_context_menu_ringtone);
        // Set after the storage request is already pending, so the refusal has to come from the
        // code that runs once the grant arrives.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The ringtone flow expects its storage request under code 1.
        grantStorage(1);
        assertEquals("This device cannot use a ringtone", ShadowToast.getTextOfLatestToast());
        // chooseFromContextMenu fails an assertion here, which is how the test proves the ringtone
        // item has gone.
        assertThrows(AssertionError.class, () -> choose(0, audio_context_menu_ringtone));
        // None of the refusals reached the service, so it sent no broadcast at all.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void permissionDialogsLeadBackIntoTheFlow() throws IOException {
        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale wanted and the write-settings op errored, the app has to show its
        // explanation dialogs before it asks for anything.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Robolectric allows the app op the settings screen switches
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        ShadowActivity shadow = shadowOf(activity);

        // Back from the settings screen without the grant: the request is dropped
        choose(0, audio_context_menu_notification_sound);
        // Returning RESULT_CANCELED for the settings screen that confirm started must close the
        // flow without any further dialog.
        shadow.receiveResult(confirm(write_settings_permission_request).intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        choose(0, audio_context_menu_notification_sound);
        var settings = confirm(write_settings_permission_request);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The settings screen must be started under this exact request code, because the result
        // below is matched against it.
        assertEquals(50, settings.requestCode);
        // The op is allowed before the result arrives, so the activity sees the grant when it
        // checks again on return.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage explanation follows next; its return value is ignored because that flow
        // requests a permission, not an activity.
        confirm(file_save_permission_request);
        // Nothing is copied until storage is granted under request code 2.
        assertTrue(broadcasts.isEmpty());
        grantStorage(2);
        assertSoundSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "Track One.wav", asset("track_one.wav"));
    }

    @Test
    public void missingAssetBroadcastsErrorAndLeavesNoCopy() {
        // Nothing in the activity reacts to ERROR
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", null, "gone.wav", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio533438")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_NOTIFICATION));
        // The service is started directly, because the menu has no item whose asset is missing.
        host.settle();
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        assertFalse(new File(getExternalStoragePublicDirectory(DIRECTORY_NOTIFICATIONS), "Gone.wav").exists());
        // No default was ever written, so the lookup still finds nothing.
        assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    }

    /**
     * Rows in these tests: 0 and 1 are asset tracks, 2 is the remote file and 3 is the live
     * stream.
     */
    private void choose(int row, int item) {
        host.chooseFromContextMenu(activity, row, item);
    }

    /**
     * Changes the app op that the write-settings screen would toggle, for this app's own uid and
     * package.
     */
    private void setWriteSettings(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    /**
     * Checks that the latest dialog shows the given message, accepts it, lets the work settle, and
     * returns whatever activity was started for a result (null if none was).
     */
    private ShadowActivity.IntentForResult confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Checks that the last permission request asked only for storage under the expected code, then
     * grants it and delivers the result the way the system would.
     */
    private void grantStorage(int requestCode) {
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
    }

    // The copy, its media store entry as that type of sound, and the default pointing at it
    private void assertSoundSet(int type, String dir, String name, byte[] content) throws IOException {
        File file = new File(getExternalStoragePublicDirectory(dir), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // Keeps only the last insert for this path, because the alarm test copies the same file
        // twice; get() fails the test when no row was inserted.
        var insert = shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(i -> file.getPath().equals(i.getContentValues().getAsString(DATA))).reduce((a, b) -> b).get();
        ContentValues values = insert.getContentValues();
        // Exactly one of the three flags must be true; for TYPE_ALARM the expected list is false,
        // false, true.
        assertEquals(Arrays.asList(type == TYPE_RINGTONE, type == TYPE_NOTIFICATION, type == TYPE_ALARM),
                Arrays.asList(values.getAsBoolean(IS_RINGTONE), values.getAsBoolean(IS_NOTIFICATION), values.getAsBoolean(IS_ALARM)));
        String uri = String.valueOf(getActualDefaultRingtoneUri(app, type));
        // The default must be a row URI directly under the table URI the copy was inserted into,
        // and the message shows the actual URI.
        assertTrue(uri, uri.startsWith(insert.getUri() + "/"));
    }

    /**
     * Reads an asset's raw bytes so a copied file can be compared with its source.
     */
    private byte[] asset(String name) throws IOException {
        return app.getAssets().open("Audio533438/" + name).readAllBytes();
    }
}
