/*
 * Handles each request on the IntentService worker thread. It reads the item, an optional asset
 * folder and the ringtone type from the extras, then streams the audio into the matching public
 * directory. It registers the copy in the media store with type flags and makes it the default for
 * that type. It broadcasts RINGTONE_SET, or ERROR on any I/O failure.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track to external storage, adds it to the media store and sets it as the ringtone,
// notification sound or alarm sound
public class SetRingtoneService extends IntentService
{
  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.AUDIO_FOLDER");
    int type = intent.getIntExtra("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // For example, TYPE_ALARM maps to the alarms directory and TYPE_NOTIFICATION to notifications.
    // Any other value, including an unknown one, uses the ringtones directory.
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
    String uri = item.getUri();
    // The file is named after the last path segment of the item's uri, so two items ending in the
    // same name write to the same file.
    File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(uri).getLastPathSegment());
    try
    {
      // Asset paths are prefixed by the folder when one is given: for example, folder "audio" and
      // uri "a.mp3" open "audio/a.mp3". Other items are fetched by opening the uri as a URL.
      InputStream in = item.isAsset()
          ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri)
          : new URL(uri).openStream();
      try
      {
        // The result of mkdirs is not checked; if the directory is missing, the FileOutputStream
        // constructor throws and the ERROR broadcast is sent.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try
        {
          byte[] buffer = new byte[8192];
          // Copies in 8 KB chunks until read returns -1. The nested finally blocks close the
          // output, then the input, even when the copy throws.
          for (int count; (count = in.read(buffer)) != -1;)
          {
            out.write(buffer, 0, count);
          }
        }
        finally
        {
          out.close();
        }
      }
      finally
      {
        in.close();
      }
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
      // For the three known types exactly one flag is true; any other type leaves all three false.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      Uri ringtone = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
      sendBroadcast(broadcast("RINGTONE_SET"));
    }
    catch (IOException ex)
    {
      sendBroadcast(broadcast("ERROR"));
    }
  }

  private Intent broadcast(String name)
  {
    // The action is the service's qualified prefix plus the event name. The default category is
    // attached, so a receiver's filter must list it to match.
    Intent i = new Intent("ae.mivotro.AhmedBukhatir_Anachid.SetRingtoneService." + name);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    return i;
  }
}
