/*
 * Base screen for the app's activities, run by the Android lifecycle in a fixed order. onCreate
 * first has the subclass lay out its content, then installs the toolbar, then schedules
 * onDelayedAdLoad one second later on the main thread. onPostCreate hands the toolbar's colours to
 * the subclass, and onDestroy drops any ad load still waiting. Up navigation starts the first
 * parent class named by the subclass that is not the current class.
 */
package com.calrera.anismerahoffline;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: lays out the subclass's content with its toolbar, offers Up to the
 * parent screen, colours the controls after the toolbar and loads ads through AdManager.
 */
public abstract class AndromoActivity extends AppCompatActivity {
   /**
    * Delay between onCreate and onDelayedAdLoad, giving the screen time to draw before ads are
    * asked for.
    */
   private static final long AD_LOAD_DELAY_MILLIS = 1000L;
   /**
    * Created on the thread that builds the activity, normally the main thread, so the delayed ad
    * load runs there.
    */
   private final Handler adHandler = new Handler();
   /**
    * Stays null when isToolbarEnabled returns false; onPostCreate relies on that to skip the
    * colour pass.
    */
   private Toolbar toolbar;

   protected abstract String getActivityTitleForAnalytics();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract boolean isDetailActivity();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean isParentReachable();

   /**
    * Class names of the screens Up may lead to; the first one that is not this screen is taken.
    */
   public abstract String[] getParentClassNamesArray();

   protected abstract void setContentView();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must run before findViewById, because the toolbar lives in the layout the subclass
      // installs here.
      setContentView();
      if (isToolbarEnabled()) {
         toolbar = findViewById(R.id.toolbar);
         setSupportActionBar(toolbar);
         // The Up arrow appears only when a parent screen exists, matching the check in
         // onOptionsItemSelected.
         getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
      }

      adHandler.postDelayed(new Runnable() {
         @Override
         public final void run() {
            onDelayedAdLoad();
         }
      }, AD_LOAD_DELAY_MILLIS);
   }

   /**
    * The subclass's onCreate has finished here, so its views are in place for the toolbar colours.
    */
   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      if (toolbar != null) {
         // Only a plain colour background gives a swatch; a gradient or image background yields
         // -1.
         int swatch = toolbar.getBackground() instanceof ColorDrawable ? ((ColorDrawable)toolbar.getBackground()).getColor() : -1;
         // A zero id means the current theme does not define toolbar_theme, so no title colour can
         // be read and -1 is passed.
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         onToolbarSwatchReady(swatch, themeResId != 0 ? ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId)) : -1);
      }
   }

   /**
    * The toolbar's colour and its title colour, or -1 for each that is not known.
    */
   protected void onToolbarSwatchReady(int swatchRgb, int titleTxtColor) {
   }

   protected void setToolbarTitle(int titleResId) {
      getSupportActionBar().setTitle(titleResId);
   }

   /**
    * Ends the options menu the subclass has inflated; the base adds no items of its own.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Both conditions are needed: without isParentReachable, getParentClassName could yield no
      // class to start.
      if (item.getItemId() == android.R.id.home && isParentReachable()) {
         // With CLEAR_TOP, an instance of the parent already in the task is brought forward and
         // the screens above it are closed, instead of a new copy being stacked.
         startActivity(new Intent().setClassName(this, getParentClassName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
         finish();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * The first screen in the parent list other than this one, or null when there is none.
    */
   private String getParentClassName() {
      for (String className : getParentClassNamesArray()) {
         // Skipping its own class name lets one shared parent list serve every screen in it
         // without pointing back at itself.
         if (!className.equals(getClass().getName())) {
            return className;
         }
      }

      return null;
   }

   public void onDelayedAdLoad() {
   }

   @Override
   protected void onDestroy() {
      // Passing null removes every pending callback, so onDelayedAdLoad never fires on a destroyed
      // screen.
      adHandler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   void createAndRequestFullscreenAd() {
      AdManager.requestFullscreen(this);
   }

   void showFullscreenAd() {
      AdManager.showFullscreen(this);
   }

   void destroyFullscreenAd() {
      AdManager.destroyFullscreen(this);
   }

   /**
    * Tells whether a screen has a parent to go Up to: one named in its parent list other than
    * itself. The answer is kept for the screen's class.
    */
   public static class ParentActivityChecker {
      private final Map<Class<?>, Boolean> reachable = new HashMap<Class<?>, Boolean>();

      public boolean isReachable(AndromoActivity activity, String style) {
         // Keyed by the runtime class, so every instance of a screen shares one answer after its
         // first lookup; the style argument is not consulted.
         Boolean known = reachable.get(activity.getClass());
         if (known == null) {
            known = activity.getParentClassName() != null;
            reachable.put(activity.getClass(), known);
         }

         return known;
      }
   }
}
