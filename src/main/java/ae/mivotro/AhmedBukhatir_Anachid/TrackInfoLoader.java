/*
 * Cancellation hook for a metadata load; RemoteInfoTask meets it through AsyncTask.cancel.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public interface TrackInfoLoader
{
  boolean cancel(boolean mayInterruptIfRunning);
}
