/*
 * Formats milliseconds as minutes and two-digit seconds, truncating, and never wraps minutes into
 * hours: 125999 gives 2:05 and 3725000 gives 62:05.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import java.util.Locale;

public final class TimeFormatter
{
  public static String format(int millis)
  {
    int seconds = millis / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
