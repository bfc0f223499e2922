/*
 * Playback states; each Playlist starts out Stopped.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum PlayerState
{
  Preparing, Playing, Paused, Stopped
}
