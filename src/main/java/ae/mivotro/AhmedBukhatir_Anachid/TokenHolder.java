/*
 * Holds the single shared EmptyToken, built with the ignored byte argument 0.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class TokenHolder
{
  public static final EmptyToken EMPTY = new EmptyToken((byte) 0);
}
