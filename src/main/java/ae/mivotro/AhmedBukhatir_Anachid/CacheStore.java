/*
 * Per-uri cache records: setters record progress, status, local path and completion, getters read
 * them back, and computePath derives a download location from the cache directory and the uri's
 * remote name. A listener can be set to hear status changes.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public interface CacheStore
{
  CacheItem getItem(String uri);

  boolean hasItem(String uri);

  String getDirectory();

  void setListener(CacheListener listener);

  void setProgress(String uri, int bytesread);

  void setItemProgress(String uri, int bytesread, CacheState state);

  void setStatus(String uri, CacheState state);

  CacheState getStatus(String uri);

  void setPath(String uri, String path);

  String getPath(String uri);

  void setCompleted(String uri, boolean completed);

  boolean isCached(String uri);

  String getRemoteName(String uri);

  String computePath(String uri);
}
