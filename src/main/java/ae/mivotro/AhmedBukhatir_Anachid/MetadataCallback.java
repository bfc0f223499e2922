/*
 * Callback that receives one StreamInfo snapshot.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public interface MetadataCallback
{
  void onMetadataReceived(StreamInfo info);
}
