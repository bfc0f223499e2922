/*
 * Holds a playlist's tracks with its current track, shuffle and repeat modes, and player state.
 * The constructor builds order as the identity permutation 0..n-1 and shuffles it under SHUFFLE.
 * positionOf and indexAt translate between item indexes and places in that order, so advance and
 * previous step through shuffled and sequential play the same way. currentIndex is -1 when no
 * track is current.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist
{
  private final String id;
  private final String title;
  private final String folder;
  private final PlaylistLoadMode mode;
  private ShuffleMode shuffleMode;
  private RepeatMode repeatMode;
  private int currentIndex = -1;
  private PlayerState playerState = PlayerState.Stopped;
  private final List<AudioItem> items;
  /**
   * Permutation of item indexes that navigation consults only under SHUFFLE; it is sized from the
   * list once, in the constructor.
   */
  private List<Integer> order = new ArrayList<Integer>();

  Playlist(String id, String title, String folder, PlaylistLoadMode mode, ShuffleMode shuffleMode,
      RepeatMode repeatMode, List<AudioItem> items)
  {
    this.id = id;
    this.title = title;
    this.folder = folder;
    this.mode = mode;
    this.shuffleMode = shuffleMode;
    this.repeatMode = repeatMode;
    // The caller's list is kept as given, so order matches its size only at construction time.
    this.items = items;
    for (int i = 0; i < items.size(); i++)
    {
      order.add(i);
    }
    if (shuffleMode == ShuffleMode.SHUFFLE)
    {
      shuffle();
    }
  }

  /** True when a track type is "feed": the list is then expanded by the playlist manager. */
  static boolean isExpandable(Context context, int typesRes, int filesRes)
  {
    for (String type : context.getResources().getStringArray(typesRes))
    {
      if (TrackType.parse(type) == TrackType.FEED)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares ids only, so two separately built instances of one playlist match.
   */
  boolean isSamePlaylist(Playlist other)
  {
    return other != null && id.equals(other.id);
  }

  boolean isSameObject(Object other)
  {
    return this == other;
  }

  /** Takes the shuffle order of the same playlist; false when other is another playlist. */
  boolean hasSameOrder(Playlist other)
  {
    // The size check keeps the copied permutation within this list's indexes.
    if (!isSamePlaylist(other) || other.size() != size())
    {
      return false;
    }
    order = new ArrayList<Integer>(other.order);
    return true;
  }

  String getId()
  {
    return id;
  }

  String getTitle()
  {
    return title;
  }

  String getFolder()
  {
    return folder;
  }

  PlaylistLoadMode getMode()
  {
    return mode;
  }

  ShuffleMode getShuffleMode()
  {
    return shuffleMode;
  }

  void setShuffleMode(ShuffleMode shuffleMode)
  {
    this.shuffleMode = shuffleMode;
  }

  RepeatMode getRepeatMode()
  {
    return repeatMode;
  }

  void setRepeatMode(RepeatMode repeatMode)
  {
    this.repeatMode = repeatMode;
  }

  PlayerState getPlayerState()
  {
    return playerState;
  }

  void setPlayerState(PlayerState playerState)
  {
    this.playerState = playerState;
  }

  int size()
  {
    return items.size();
  }

  AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  String getItemUri(int index)
  {
    // Unlike getItem there is no bounds check, so index must be valid.
    return items.get(index).getUri();
  }

  int indexOfItem(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++)
    {
      // The first item that isSameAs matches wins; the result is -1 when none matches.
      if (items.get(i).isSameAs(item))
      {
        return i;
      }
    }
    return -1;
  }

  int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i).getUri().equals(uri))
      {
        return i;
      }
    }
    return -1;
  }

  boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  boolean isCurrentIndex(int index)
  {
    // -1 never counts as current, even while no track is current.
    return index != -1 && index == currentIndex;
  }

  int getCurrentIndex()
  {
    return currentIndex;
  }

  void setCurrentIndex(int index)
  {
    // There is no range check; an out-of-range index only makes getCurrentItem return null.
    currentIndex = index;
  }

  AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  /**
   * Moves to the next track in play order (shuffled or not). At the end of the list a
   * MANUAL advance or ALL_TRACKS repeat starts over; an AUTOMATIC advance without it ends
   * with no current track. An AUTOMATIC advance under ONE_TRACK repeat stays put.
   */
  void advance(AdvanceMode advanceMode)
  {
    if (items.isEmpty() || (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK))
    {
      return;
    }
    // With no current track, positionOf(-1) is -1 in both modes, because indexOf finds nothing
    // under SHUFFLE, so play begins at position 0. Example: 3 sequential items, current index 2,
    // AUTOMATIC with OFF gives position 3, which is past the end, so currentIndex ends at -1; a
    // MANUAL advance would wrap to 0.
    int position = positionOf(currentIndex) + 1;
    if (position >= items.size())
    {
      position = (advanceMode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
    }
    currentIndex = position == -1 ? -1 : indexAt(position);
  }

  void previous()
  {
    if (!items.isEmpty())
    {
      // previous always wraps and ignores repeat mode: from position 0, or from no current track,
      // it moves to the last position.
      int position = positionOf(currentIndex) - 1;
      currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }
  }

  void shuffle()
  {
    // Only rearranges order; setShuffleMode does not call this, so switching to SHUFFLE uses
    // whatever permutation order already holds.
    Collections.shuffle(order);
  }

  private int positionOf(int index)
  {
    return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
  }

  private int indexAt(int position)
  {
    return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
  }
}
