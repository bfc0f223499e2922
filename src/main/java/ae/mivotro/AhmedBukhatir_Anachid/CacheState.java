/*
 * States of a cached track. Constants are stored and parcelled by name and read back with valueOf,
 * so renaming one breaks data already saved.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum CacheState
{
  NONE,
  QUEUED,
  DOWNLOADING,
  DOWNLOADED,
  CANCELLED,
  ERROR,
  READY,
  PLAYING,
  STREAMING,
  PAUSED,
  STOPPED
}
