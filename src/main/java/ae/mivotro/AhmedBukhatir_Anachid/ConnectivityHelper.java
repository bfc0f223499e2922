package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.Environment;

// Both tests are on the external storage that holds the cache.
final class ConnectivityHelper
{
  private ConnectivityHelper()
  {
  }

  // Cached files can be read.
  static boolean isConnectedOrConnecting()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  // Files can be written to or deleted from the cache.
  static boolean isAvailable()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
