package ae.mivotro.AhmedBukhatir_Anachid;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable record of an item's title, subtitle, artist and album, all starting as empty strings
 * rather than null, plus an untyped list of items.
 */
final class ItemInfo
{
  final Catalog catalog;
  String album;
  String artist;
  String subtitle;
  String title;
  List items;

  ItemInfo(Catalog catalog)
  {
    this.catalog = catalog;
    this.title = "";
    this.subtitle = "";
    this.artist = "";
    this.album = "";
    this.items = new ArrayList();
  }
}
