/*
 * Static helpers for setting up the ActionBarSherlock action bar: the home button flags, a title,
 * a background read from a theme, and handling of the home item. applyTheme sets the title first,
 * then the background. handleOptionsItem returns true only for the home item, so callers can chain
 * it after their own menu handling.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public final class ActionBarHelper
{
  public static int getThemeId(Context context)
  {
    return context.getApplicationInfo().theme;
  }

  public static void setupHomeButton(ActionBar actionBar, boolean homeEnabled, boolean homeAsUp)
  {
    // The home button stays clickable whenever up navigation is shown, even if homeEnabled is
    // false.
    actionBar.setHomeButtonEnabled(homeEnabled || homeAsUp);
    actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
  }

  public static void applyTheme(Activity activity, ActionBar actionBar, int themeId)
  {
    actionBar.setTitle(getActivityTitle(activity, themeId));
    applyActionBarTheme(actionBar, themeId);
  }

  public static void applyActionBarTheme(ActionBar actionBar, int themeId)
  {
    // A theme id of 0 means no theme is known, so the bar is left as it is.
    if (themeId == 0)
      return;
    Context context = actionBar.getThemedContext();
    // The background takes two lookups: first the theme's actionBarStyle reference, then that
    // style's background. A 0 at either step leaves the bar unchanged. Each TypedArray is recycled
    // as soon as it has been read.
    TypedArray theme = context.obtainStyledAttributes(themeId, new int[] { com.actionbarsherlock.R.attr.actionBarStyle });
    int styleId = theme.getResourceId(0, 0);
    theme.recycle();
    if (styleId == 0)
      return;
    TypedArray style = context.obtainStyledAttributes(styleId, com.actionbarsherlock.R.styleable.SherlockActionBar);
    Drawable background = style.getDrawable(com.actionbarsherlock.R.styleable.SherlockActionBar_background);
    style.recycle();
    if (background != null)
      actionBar.setBackgroundDrawable(background);
  }

  public static String getActivityTitle(Activity activity, int themeId)
  {
    // themeId is not read; the title is always the activity's own title.
    return activity.getTitle().toString();
  }

  public static void addMenuItems(MenuInflater inflater, Menu menu)
  {
    // the screens share no menu item beyond their own menus
  }

  public static boolean handleOptionsItem(Activity activity, MenuItem item)
  {
    if (item.getItemId() != android.R.id.home)
      return false;
    // If the activity declares a parent, that parent is started with CLEAR_TOP. This activity
    // finishes whether or not a parent exists.
    String parent = NavUtils.getParentActivityName(activity);
    if (parent != null)
    {
      Intent intent = new Intent().setClassName(activity, parent);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(intent);
    }
    activity.finish();
    return true;
  }
}
