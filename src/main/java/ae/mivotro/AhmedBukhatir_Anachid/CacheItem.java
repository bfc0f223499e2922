/*
 * Mutable per-track cache record whose package-private fields AudioCacheMap writes directly. A new
 * record has state NONE, an empty path, completed false and progress 0.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public final class CacheItem
{
  private static final CacheItem EMPTY = new CacheItem();

  CacheState state = CacheState.NONE;
  String path = "";
  boolean completed;
  int progress;

  public static CacheItem empty()
  {
    return EMPTY;
  }

  public CacheState getState()
  {
    return state;
  }

  // True once the download has completed.
  public boolean isCached()
  {
    return completed;
  }
}
