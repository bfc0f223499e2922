package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class NavigationHelper
{
  public static String getParentActivityName(Activity activity)
  {
    try
    {
      ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
      if (info.parentActivityName != null)
        return info.parentActivityName;
      if (info.metaData == null)
        return null;
      String parent = info.metaData.getString("android.support.PARENT_ACTIVITY");
      if ((parent != null) && parent.startsWith("."))
        parent = activity.getPackageName() + parent;
      return parent;
    }
    catch (PackageManager.NameNotFoundException exc)
    {
      return null;
    }
  }
}
