/*
 * Looks up the display label of one of the app's activities, chosen by its position in a
 * string-array resource of class names relative to the package. Whenever that lookup cannot name a
 * declared activity, it uses the application label instead.
 */
package com.syvivel.lagujihanaudy;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at index of activity_000_classes; the application's label when the
     * index is out of range or the activity is not declared.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // An entry such as "MainActivity" becomes the component packageName + ".MainActivity",
            // so entries are always relative to the app package.
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classes[index]);
            try {
                ActivityInfo info = pm.getActivityInfo(component, 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
