/*
 * Run states for PlaylistExpander and PlaylistStore: PENDING until started, then RUNNING, ending
 * FINISHED, CANCELLED or ERROR.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum TaskState
{
  PENDING, RUNNING, FINISHED, CANCELLED, ERROR
}
