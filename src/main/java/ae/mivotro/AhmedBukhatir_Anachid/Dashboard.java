/*
 * Home list screen. Titles come from a string array resource, each row's icon is loaded through
 * IconLoader, and a click opens the entry at the same position in a second array of class names,
 * so both arrays must keep the same length and order. Icons are recycled when the screen is
 * destroyed.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

public class Dashboard extends SherlockListActivity
{
  private IconLoader iconLoader;
  private String[] classes;
  private String[] titles;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    classes = getResources().getStringArray(R.array.activity_000_classes);
    titles = getResources().getStringArray(R.array.activity_000_titles);
    iconLoader = new IconLoader(new LruDrawableCache(this), this);
    setListAdapter(new ArrayAdapter<String>(this, R.layout.dashboard_row, R.id.title, titles)
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View row = super.getView(position, convertView, parent);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // Rows are reused through convertView, so the tag is reset to the current position on
        // every call.
        icon.setTag(Integer.valueOf(position));
        iconLoader.load(position, new ImageViewTarget(icon, position));
        return row;
      }
    });
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id)
  {
    // classes and titles are indexed together by the clicked position.
    ActivityLauncher.launchClass(this, classes[position], titles[position]);
  }

  @Override
  protected void onDestroy()
  {
    iconLoader.recycleIcons();
    super.onDestroy();
  }
}
