package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
implements Runnable
{
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation)
    {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        View view = (View)viewRef.get();
        Animation anim = animation;
        if (view == null) return;
        if (anim == null) return;
        if (view.getVisibility() == 8) return;
        view.startAnimation(anim);
    }
}
