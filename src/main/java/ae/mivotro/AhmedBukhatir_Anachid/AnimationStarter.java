/*
 * Runnable that starts an animation on a view later, holding the view only weakly so that a
 * pending run does not keep it alive.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
implements Runnable
{
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation)
    {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        View view = viewRef.get();
        // The animation is skipped when the view was collected, no animation was given, or the
        // view is GONE; an INVISIBLE view still animates.
        if (view == null) return;
        if (animation == null) return;
        if (view.getVisibility() == View.GONE) return;
        view.startAnimation(animation);
    }
}
