/*
 * Each request runs on the IntentService worker thread. It reads the item, asset folder and sound
 * type from the intent, builds a file name, drops any media store row for that path, copies the
 * track's bytes, inserts a new row flagged for the type and sets it as the default. A missing item
 * or URL, an IOException or a RuntimeException, or a refused insert is reported as failure. The
 * broadcast goes through LocalBroadcastManager, so only receivers in this process see it.
 */
package com.syvivel.lagujihanaudy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track (asset, cached copy or remote file) into the public folder for a sound type,
 * adds it to the media store as a sound of that type and makes it the default ringtone,
 * notification sound or alarm. The outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.example.lagujihanaudy.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.lagujihanaudy.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.lagujihanaudy.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.example.lagujihanaudy.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.example.lagujihanaudy.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent sends no broadcast at all.
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any type other than notification or alarm goes to the ringtones folder, and only the
        // three known types set one of the IS_ flags below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean success = false;
        if (item != null && item.url != null) {
            try {
                success = setSound(item, folder, type);
            } catch (IOException | RuntimeException ex) {
                // A failed copy, a refused media store insert or a refused settings write.
                ex.printStackTrace();
            }
        }

        Intent broadcast = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns false when the media store gives no Uri for the copy.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // The result is ignored; if the folder still doesn't exist, opening the copy fails with an
        // IOException.
        directory.mkdirs();

        // The copy is named after the item's title, or the URL's file name, with the file's extension.
        String fileName = item.isAsset() ? item.url.substring(item.url.lastIndexOf('/') + 1)
            : Uri.parse(item.url).getLastPathSegment();
        if (fileName == null) {
            fileName = "";
        }
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0, as in ".ogg", counts as no extension, so such a name is kept whole.
        String extension = dot > 0 ? fileName.substring(dot) : "";
        String name = item.title != null ? item.title.trim().replaceAll("[\\\\/:*?\"<>|]", "_") : "";
        if (name.length() == 0) {
            name = dot > 0 ? fileName.substring(0, dot) : fileName;
        }
        if (name.length() == 0) {
            throw new IOException("No file name for " + item.url);
        }
        // Compared case-insensitively, so a title "Bell.OGG" with extension .ogg keeps its name,
        // while the title "Bell/Loud" for sounds/bell.ogg becomes Bell_Loud.ogg.
        if (!name.toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US))) {
            name += extension;
        }
        File file = new File(directory, name);
        String path = file.getAbsolutePath();

        // An earlier entry for the same path is dropped, so the insert below does not clash with it.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        try {
            copyTrack(item, folder, file);
        } catch (IOException ex) {
            // Removes a partly written copy before the error goes up.
            file.delete();
            throw ex;
        }

        String mimeType = extension.length() > 0
            ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.US)) : null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // At most one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Inserted at the same content Uri that the earlier delete used for this path.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            return false;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static String getDirectoryType(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset is read from the playlist's asset folder; a remote file from its cached copy when
     * there is one, otherwise it is downloaded.
     */
    private void copyTrack(AudioItem item, String folder, File to) throws IOException {
        if (item.isAsset()) {
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            // With folder "tones" and URL "bell.ogg" the asset tones/bell.ogg is opened; a null or
            // empty folder opens the URL as it is.
            copy(getAssets().open(assetPath), to);
            return;
        }

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.url)) {
            String cachePath = cacheMap.getPath(item.url);
            // A map entry whose file is gone falls through to a fresh download.
            if (new File(cachePath).isFile()) {
                copy(new FileInputStream(cachePath), to);
                return;
            }
        }

        DownloadHelper.download(item.url, to, "audio/*", null, null);
    }

    private static void copy(InputStream in, File to) throws IOException {
        try {
            // The outer finally closes the input even when the output file cannot be opened.
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
