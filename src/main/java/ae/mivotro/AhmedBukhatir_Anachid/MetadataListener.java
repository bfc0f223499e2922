/*
 * Receives the MediaMetadataInfo that RemoteInfoTask delivers on the main thread.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public interface MetadataListener
{
  void onMetadataLoaded(MediaMetadataInfo info);
}
