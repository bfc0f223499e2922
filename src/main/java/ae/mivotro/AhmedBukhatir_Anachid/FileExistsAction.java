/*
 * Runs once a cached file is gone. It marks the track not completed, sets its status to READY, and
 * then has the service broadcast the deletion with the uri and the former path.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

// What follows once a cached file is deleted.
final class FileExistsAction
  implements Runnable
{
  private final AudioCacheService service;
  private final String uri;
  private final String path;

  FileExistsAction(AudioCacheService service, String uri, String path)
  {
    this.service = service;
    this.uri = uri;
    this.path = path;
  }

  @Override
  public final void run()
  {
    service.setCompleted(uri, false);
    service.setStatus(uri, CacheState.READY);
    service.broadcastDeleted(uri, path);
  }
}
