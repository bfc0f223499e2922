/*
 * Single load mode; PlaylistExpander defaults to it and PlaylistStore saves it by name.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum PlaylistLoadMode
{
  AUTOMATIC
}
