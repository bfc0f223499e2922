/*
 * Token object with no state; only code in this package can create it, through the byte
 * constructor, whose argument is ignored.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public final class EmptyToken
{
  private EmptyToken()
  {
  }

  EmptyToken(byte unused)
  {
    this();
  }
}
