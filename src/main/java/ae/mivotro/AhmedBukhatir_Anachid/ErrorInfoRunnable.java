/*
 * Shows the track info dialog for the error case logged as "Error (AssetFileDescriptor)". It
 * closes the query dialogs, resets temporary state, takes only the title and description from the
 * item and blanks the other fields.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class ErrorInfoRunnable implements Runnable {
  final Audio61611 activity;
  final AudioItem item;

  ErrorInfoRunnable(Audio61611 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  public void run() {
    activity.removeDialog(3);
    activity.cancelQueryInfoDialog();
    activity.resetTempState();
    activity.trackInfoTitle = item.getTitle();
    // Artist, album, year and stream fields are overwritten with empty text, so nothing from a
    // previously shown item carries over.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getSubtitle();
    activity.initTrackInfoScrollPosition();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
};
