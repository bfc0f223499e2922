/*
 * Feeds a Playlist to a list view through BaseAdapter, with one row per item in list order rather
 * than play order. setPlaylist swaps in another playlist and tells the view to redraw.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

// The album's tracks, one row each; the current track's title is bold
public class PlaylistAdapter extends BaseAdapter
{
  private final LayoutInflater inflater;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, Playlist playlist, int rowLayout)
  {
    this.inflater = LayoutInflater.from(context);
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    // A null playlist shows as an empty list, so getView is then never asked for a row.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public AudioItem getItem(int position)
  {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A recycled row is reused when one is given; the row layout must contain text1 and text2
    // views.
    View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
    AudioItem item = getItem(position);
    TextView title = (TextView) row.findViewById(android.R.id.text1);
    title.setText(item.getTitle());
    // NORMAL is set explicitly because a recycled row may still be bold from an earlier current
    // track.
    title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    ((TextView) row.findViewById(android.R.id.text2)).setText(item.getSubtitle());
    return row;
  }
}
