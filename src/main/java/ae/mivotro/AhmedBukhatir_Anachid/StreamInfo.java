/*
 * Immutable snapshot of a stream's statistics: listener counts, a status code, the bitrate and the
 * current song text, each with a getter.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public final class StreamInfo
{
  /**
   * empty() hands out this single shared instance with every number zero, so callers get an object
   * instead of null.
   */
  private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

  private final int currentListeners;
  private final int status;
  private final int peakListeners;
  private final int maxListeners;
  private final int uniqueListeners;
  private final int bitrate;
  private final String currentSong;

  /**
   * Package-private, so instances come only from this package or from empty().
   */
  StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String currentSong)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.currentSong = currentSong;
  }

  public static StreamInfo empty()
  {
    return EMPTY;
  }

  public String getCurrentSong()
  {
    return this.currentSong;
  }

  public int getStatus()
  {
    return this.status;
  }

  public int getCurrentListeners()
  {
    return this.currentListeners;
  }

  public int getUniqueListeners()
  {
    return this.uniqueListeners;
  }

  public int getPeakListeners()
  {
    return this.peakListeners;
  }

  public int getMaxListeners()
  {
    return this.maxListeners;
  }

  public int getBitrate()
  {
    return this.bitrate;
  }
}
