/*
 * Repeat settings read by Playlist.advance: no repeat, stay on one track, or wrap to the first.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum RepeatMode
{
  OFF, ONE_TRACK, ALL_TRACKS
}
