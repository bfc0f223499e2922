package ae.mivotro.AhmedBukhatir_Anachid;

import android.graphics.Color;

public final class ColorParser
{
  public static int parseColor(String color)
  {
    return Color.parseColor(color);
  }
}
