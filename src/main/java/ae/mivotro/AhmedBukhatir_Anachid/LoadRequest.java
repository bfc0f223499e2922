package ae.mivotro.AhmedBukhatir_Anachid;

final class LoadRequest
{
  final IconLoader loader;
  public DrawableCallback callback;
  public int index;

  private LoadRequest(IconLoader loader)
  {
    this.loader = loader;
  }

  LoadRequest(IconLoader loader, byte unused)
  {
    this(loader);
  }
}
