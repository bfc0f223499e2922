package ae.mivotro.AhmedBukhatir_Anachid;

import java.util.Locale;

/** The kind of a track, as named in the R.array.*_track_types arrays. */
public enum TrackType
{
  ASSET, REMOTE, STREAM, FEED;

  static TrackType parse(String name)
  {
    return valueOf(name.trim().toUpperCase(Locale.US));
  }

  boolean isLiveStream()
  {
    return this == STREAM;
  }
}
