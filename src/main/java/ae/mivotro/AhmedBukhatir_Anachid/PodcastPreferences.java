package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Activity;

public final class PodcastPreferences
{
  // Streaming is the only way the app plays remote tracks
  public static StreamingMode getStreamingMode(Activity activity)
  {
    return StreamingMode.STREAM;
  }
}
