/*
 * Single streaming mode, which PodcastPreferences returns for every activity.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum StreamingMode
{
  STREAM
}
