/*
 * Reads the tags of one media URI on a background thread with MediaMetadataRetriever and hands the
 * result to a MetadataListener on the main thread. A failed read yields MediaMetadataInfo.empty()
 * rather than null. Cancelling the task drops the listener, so no result is delivered.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

public final class RemoteInfoTask extends AsyncTask<String, Void, MediaMetadataInfo>
  implements TrackInfoLoader
{
  private MetadataListener listener;

  public RemoteInfoTask(MetadataListener listener)
  {
    this.listener = listener;
  }

  private static MediaMetadataInfo readMetadata(String uri)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(uri, new HashMap<String, String>());
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      // Falls back to the album artist when there is no artist tag.
      if (artist == null)
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
      return new MediaMetadataBuilder()
        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        .setArtist(artist)
        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
        .build();
    }
    catch (RuntimeException exc)
    {
      // Any runtime failure, such as a source that setDataSource cannot open, falls through to the
      // empty result.
      exc.printStackTrace();
    }
    finally
    {
      try
      {
        // Runs on both paths, after the value to return has already been built.
        retriever.release();
      }
      catch (IOException exc)
      {
        exc.printStackTrace();
      }
    }
    return MediaMetadataInfo.empty();
  }

  @Override
  protected final MediaMetadataInfo doInBackground(String... uris)
  {
    // Only the first URI is read.
    return readMetadata(uris[0]);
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
