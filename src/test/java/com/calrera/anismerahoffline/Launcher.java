/*
 * Runs one playlist screen as a Robolectric test. The screen comes from the system property
 * "screen", and the activity is built with the Host services already in place. The test prints
 * every visible non-empty text by walking the decor view tree, then draws the decor into a bitmap
 * and writes it as a PNG under target/.
 */
package com.calrera.anismerahoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts one launcher screen, -Dscreen=Audio116271|Audio116272|Audio116273, with its real services,
 * prints the texts it shows and writes its screenshot to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
   @Test
   public void start() throws Exception {
      String screen = System.getProperty("screen", "");
      // Any value not starting with "Audio" falls back to Audio116271, including the empty
      // default, so -Dscreen=foo opens Audio116271. A value such as "Audio9" passes through, and
      // Class.forName then throws ClassNotFoundException.
      screen = screen.startsWith("Audio") ? screen : "Audio116271";
      Host host = host();
      // The class is looked up in this test's own package, so a screen must live there; asSubclass
      // throws ClassCastException for a class that is not an Activity.
      Activity activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup().get();
      host.settle();
      View decor = activity.getWindow().getDecorView();
      print(decor);
      // The bitmap takes the decor's laid-out size, which follows the w360dp-h640dp-xhdpi
      // qualifiers of the class.
      Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("screenshot: target/" + screen + ".png");
   }

   /** A host for the app, with the two services the screens bind. */
   static Host host() {
      return new Host(RuntimeEnvironment.getApplication(), AudioService.class, AudioCacheService.class);
   }

   private static void print(View view) {
      // isShown is false if the view or any ancestor is not visible, so hidden texts are skipped.
      if (view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0) {
         System.out.println(((TextView)view).getText());
      }
      // The instanceof check sits in the loop condition, so a view that is not a group ends the
      // loop before any cast.
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
         print(((ViewGroup)view).getChildAt(i));
      }
   }
}
