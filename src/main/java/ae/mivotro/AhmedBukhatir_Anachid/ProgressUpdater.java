/*
 * Periodic task that copies the playback position from the audio service to the seek bar and to
 * the current time text.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class ProgressUpdater
  implements Runnable
{
  ProgressUpdater(Audio61600 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    if (this.audio.audioService != null)
    {
      if (this.audio.seekBar != null)
      {
        int position = this.audio.audioService.getPosition();
        // A position of -1 is still passed to the seek bar as is, but the time text shows "0:00".
        if (position != -1)
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTime("0:00");
        }
        // Reschedule every second while playing
        if (this.audio.audioService.isPlaying())
          this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
      }
      else
      {
      }
    }
  }

  final Audio61600 audio;
}
