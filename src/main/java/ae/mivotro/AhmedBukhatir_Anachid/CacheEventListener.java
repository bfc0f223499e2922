/*
 * Passes each cache status change, with uri and state unchanged, to the owning AudioCacheService's
 * broadcastStatus.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class CacheEventListener
  implements CacheListener
{
  private final AudioCacheService service;

  CacheEventListener(AudioCacheService service)
  {
    this.service = service;
  }

  @Override
  public final void onStatusChanged(String uri, CacheState state)
  {
    this.service.broadcastStatus(uri, state);
  }
}
