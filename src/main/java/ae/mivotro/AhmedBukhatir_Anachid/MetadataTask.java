/*
 * Reads tags from an audio asset on a background thread and reports them to a MetadataListener on
 * the UI thread. doInBackground returns readMetadata's result, and onPostExecute delivers it
 * unless the task was cancelled. onCancelled drops the listener, so nothing is delivered after
 * cancellation.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadataInfo>
  implements TrackInfoLoader
{
  private MetadataListener listener;

  public MetadataTask(MetadataListener listener)
  {
    this.listener = listener;
  }

  /**
   * Only the first descriptor is read, and a null one gives MediaMetadataInfo.empty(). Any runtime
   * failure from the retriever is printed and also ends in the empty result.
   */
  private static MediaMetadataInfo readMetadata(AssetFileDescriptor... descriptors)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    if (descriptors[0] != null)
    {
      try
      {
        AssetFileDescriptor afd = descriptors[0];
        // The offset and length limit reading to this asset's own slice, which matters when the
        // descriptor points into a larger packed file.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // A track with no artist tag falls back to its album artist; either may still be null.
        if (artist == null)
          artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return new MediaMetadataBuilder()
          .setTitle(title)
          .setArtist(artist)
          .setAlbum(album)
          .setYear(year)
          .setDuration(duration)
          .setGenre(genre)
          .build();
      }
      catch (IllegalArgumentException exc)
      {
        exc.printStackTrace();
      }
      catch (RuntimeException exc)
      {
        exc.printStackTrace();
      }
      finally
      {
        try
        {
          // Release runs on every path, including the success return, and its IOException is
          // printed and swallowed.
          retriever.release();
        }
        catch (IOException exc)
        {
          exc.printStackTrace();
        }
      }
    }
    return MediaMetadataInfo.empty();
  }

  @Override
  protected final MediaMetadataInfo doInBackground(AssetFileDescriptor... descriptors)
  {
    return readMetadata(descriptors);
  }

  @Override
  protected final void onCancelled()
  {
    this.listener = null;
  }

  @Override
  protected final void onPostExecute(MediaMetadataInfo result)
  {
    if (!isCancelled() && (this.listener != null))
      this.listener.onMetadataLoaded(result);
  }
}
