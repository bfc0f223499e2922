package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's helper type that NoOpAdHelper extends; the ad service
 * is not part of this app.
 */
public abstract class AdHelper
{
  protected abstract boolean isEnabled();

  public abstract boolean show(Activity activity);

  protected abstract int getAdWidth();

  protected abstract int getAdHeight();

  protected abstract boolean bindView(Activity activity, View adView);

  public abstract boolean attach(Activity activity, ViewGroup rootLayout, AdListener listener);
}
