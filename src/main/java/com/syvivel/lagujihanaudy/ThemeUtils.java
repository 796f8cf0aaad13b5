/*
 * Static helpers that resolve a context's theme attributes into colours or resource ids.
 * getPrimaryColor and getTintColor build on resolveColor, usually with a context from
 * getThemedContext.
 */
package com.syvivel.lagujihanaudy;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the activity's theme and from theme overlays such as the toolbar theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute resolves to, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so value ends as a literal colour or as
        // a resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour, in any of the argb or rgb forms, is returned as it stands. A theme
        // colour of exactly 0 cannot be told apart from an unset one.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour state list: its default colour
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }

    /**
     * The resource id a theme attribute refers to (such as a style), or 0 when it is not set.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, the first reference is kept, so a style attribute returns the
        // style's id. An attribute set to a literal value returns 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The context themed with the given theme overlay on top of the context's own theme.
     */
    static Context getThemedContext(Context context, int resId) {
        return new ContextThemeWrapper(context, resId);
    }

    /**
     * The primary text colour of a themed context, as its toolbar shows titles and icons.
     */
    static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a themed context, for inactive controls; fallback when it has none.
     */
    static int getTintColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A secondary colour of 0, whether unset or fully transparent black, yields fallback.
        return color != 0 ? color : fallback;
    }
}
