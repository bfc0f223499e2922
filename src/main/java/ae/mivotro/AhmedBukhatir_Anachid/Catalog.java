/*
 * Streams the feed through an XmlPullParser in one pass, tracking whether the parser is inside an
 * item. Tags inside an item fill the per-item title, description and enclosure url. Tags outside
 * fill the channel details on ItemInfo. Each closing item tag turns the collected values into an
 * AudioItem and copies the channel artist and album as they stand at that moment. An author tag
 * placed after the items therefore never reaches them.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/** Reads an RSS 2.0 podcast feed: the channel's details and one remote AudioItem per enclosure. */
final class Catalog
{
  ItemInfo read(InputStream in) throws IOException
  {
    ItemInfo info = new ItemInfo(this);
    String title = "";
    String description = "";
    String url = null;
    boolean inItem = false;
    boolean hasSubtitle = false;
    try
    {
      XmlPullParser parser = Xml.newPullParser();
      // With namespace processing off, prefixed names such as itunes:subtitle arrive as literal
      // tag names and are matched as plain strings below.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(in, null);
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
      {
        String name = parser.getName();
        if (event == XmlPullParser.END_TAG && "item".equals(name))
        {
          // An item with no enclosure, or an enclosure lacking a url attribute, leaves url null
          // and is dropped.
          if (url != null)
          {
            info.items.add(new AudioItem(url, title, description, info.artist, info.album, "", TrackType.REMOTE));
          }
          inItem = false;
        }
        else if (event == XmlPullParser.START_TAG && "item".equals(name))
        {
          inItem = true;
          title = "";
          description = "";
          url = null;
        }
        else if (event == XmlPullParser.START_TAG && inItem)
        {
          if ("title".equals(name))
          {
            title = parser.nextText();
          }
          else if ("description".equals(name))
          {
            description = parser.nextText();
          }
          else if ("enclosure".equals(name))
          {
            url = parser.getAttributeValue(null, "url");
          }
        }
        else if (event == XmlPullParser.START_TAG)
        {
          // A title is taken only while info.title is still empty, so a later title outside any
          // item cannot replace the first one.
          if ("title".equals(name) && info.title.length() == 0)
          {
            info.title = parser.nextText();
            info.album = info.title;
          }
          else if ("itunes:subtitle".equals(name))
          {
            info.subtitle = parser.nextText();
            hasSubtitle = true;
          }
          else if ("description".equals(name) && !hasSubtitle)
          {
            info.subtitle = parser.nextText();
          }
          else if ("itunes:author".equals(name))
          {
            info.artist = parser.nextText();
          }
        }
      }
    }
    catch (XmlPullParserException e)
    {
      // Parse errors are rethrown as IOException, so callers deal with a single exception type.
      throw new IOException(e);
    }
    return info;
  }
}
