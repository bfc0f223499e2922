package ae.mivotro.AhmedBukhatir_Anachid;

/**
 * One queued icon load: the icon index and the callback that receives it.
 */
final class LoadRequest
{
  final IconLoader loader;
  public DrawableCallback callback;
  public int index;

  LoadRequest(IconLoader loader)
  {
    this.loader = loader;
  }
}
