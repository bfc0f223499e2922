/*
 * Binder for clients in the same process. It returns the service that created it so they can call
 * that service directly, and callers cast the result to the concrete service type.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

import android.app.Service;
import android.os.Binder;

public class LocalBinder extends Binder
{
  private final Service service;

  public LocalBinder(Service service)
  {
    this.service = service;
  }

  public Service getService()
  {
    return service;
  }
}
