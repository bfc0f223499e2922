package ae.mivotro.AhmedBukhatir_Anachid;

/**
 * Passes each cache status change, with uri and state unchanged, to broadcastStatus on the service
 * held in the given receiver's service field.
 */
final class MapListener
  implements CacheListener
{
  private final AudioCacheService$AudioCacheLoaderReceiver receiver;

  MapListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
  {
    this.receiver = receiver;
  }

  @Override
  public final void onStatusChanged(String uri, CacheState state)
  {
    this.receiver.service.broadcastStatus(uri, state);
  }
}
