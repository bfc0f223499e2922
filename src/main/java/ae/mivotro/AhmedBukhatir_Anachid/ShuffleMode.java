/*
 * Play-order choice; under SHUFFLE a Playlist steps through its permuted order.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum ShuffleMode
{
  SEQUENTIAL, SHUFFLE
}
