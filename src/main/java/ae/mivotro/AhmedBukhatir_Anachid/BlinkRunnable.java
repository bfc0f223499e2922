/*
 * Toggles the blinking view between visible and invisible once per run, with blinkVisible deciding
 * the state it gets.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.view.View;

final class BlinkRunnable
  implements Runnable
{
  BlinkRunnable(Audio61600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    if (this.audio.blinkingView != null)
    {
      // The flag is applied before it flips: true shows the view and leaves the flag false, so the
      // next run hides it.
      if (this.audio.blinkVisible)
        this.audio.blinkingView.setVisibility(View.VISIBLE);
      else
        this.audio.blinkingView.setVisibility(View.INVISIBLE);
      this.audio.blinkVisible = !this.audio.blinkVisible;
    }
  }

  final Audio61600 audio;
}
