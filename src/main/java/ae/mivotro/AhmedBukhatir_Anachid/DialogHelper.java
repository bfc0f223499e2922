/*
 * Builds a plain alert dialog titled with the application's label, with one OK button that only
 * dismisses it; prepareDialog leaves the dialog unchanged.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class DialogHelper
{
  public static Dialog createDialog(Activity activity)
  {
    return new AlertDialog.Builder(activity)
      .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
      .setPositiveButton(android.R.string.ok, null)
      .create();
  }

  public static void prepareDialog(Dialog dialog)
  {
    // the dialog shows the same content each time
  }
}
