/*
 * Resolves theme attributes to resource ids and colours, wraps a context in another theme, and
 * blends a colour toward the theme's primary colour.
 */
package com.calrera.anismerahoffline;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
   private ThemeUtils() {
   }

   /**
    * The resource id an attribute points to, or 0 when the theme does not set it.
    */
   static int resolveResourceId(Context context, int attr) {
      TypedValue value = new TypedValue();
      // resolveAttribute returns false when the theme chain does not define the attribute.
      return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
   }

   static Context createThemedContext(Context context, int themeResId) {
      return new ContextThemeWrapper(context, themeResId);
   }

   /**
    * The colour of an attribute, following references; a colour list gives its default colour.
    */
   static int resolveColor(Context context, int attr) {
      TypedValue value = new TypedValue();
      // The boolean result is ignored: an unset attribute leaves resourceId and data at 0, so the
      // colour returned is 0, fully transparent.
      context.getTheme().resolveAttribute(attr, value, true);
      // A resource id, such as a colour state list, is read through Resources with the theme;
      // otherwise the inline colour value is used.
      return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
   }

   /**
    * The theme's primary text colour.
    */
   static int getTextColor(Context context) {
      return resolveColor(context, android.R.attr.textColorPrimary);
   }

   /**
    * The colour half way to the theme's primary colour, so it reads dimmed on a bar of that colour.
    */
   static int getMutedColor(Context context, int color) {
      // Blends each ARGB channel half and half. Example: white 0xFFFFFFFF with a black primary
      // gives 0xFF7F7F7F, since 255 × 0.5 is truncated to 127.
      return ColorUtils.blendARGB(color, resolveColor(context, R.attr.colorPrimary), 0.5f);
   }
}
