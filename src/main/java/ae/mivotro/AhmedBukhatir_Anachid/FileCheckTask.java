package ae.mivotro.AhmedBukhatir_Anachid;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file off the main thread, then runs the action once it is gone.
final class FileCheckTask extends AsyncTask<String, Void, Boolean>
{
  private final Runnable action;

  FileCheckTask(FileExistsAction action)
  {
    this.action = action;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    File file = new File(paths[0]);
    return !file.exists() || file.delete();
  }

  @Override
  protected void onPostExecute(Boolean gone)
  {
    if (gone)
    {
      action.run();
    }
  }
}
