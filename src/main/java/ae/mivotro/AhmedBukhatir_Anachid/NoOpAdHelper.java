/*
 * AdHelper that never shows ads. It reports itself disabled and a zero-sized ad, and its show,
 * bind and attach calls all return false to signal that nothing was done, without touching the
 * activity or layout.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdHelper extends AdHelper
{
    @Override
    protected final boolean isEnabled()
    {
        return false;
    }

    @Override
    public final boolean show(Activity activity)
    {
        return false;
    }

    @Override
    protected final int getAdWidth()
    {
        return 0;
    }

    @Override
    protected final int getAdHeight()
    {
        return 0;
    }

    @Override
    protected final boolean bindView(Activity activity, View adView)
    {
        return false;
    }

    @Override
    public final boolean attach(Activity activity, ViewGroup rootLayout, AdListener listener)
    {
        return false;
    }
}
