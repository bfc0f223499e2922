/*
 * Callback told the uri and the new state each time an item's status is set.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public interface CacheListener
{
  void onStatusChanged(String uri, CacheState state);
}
