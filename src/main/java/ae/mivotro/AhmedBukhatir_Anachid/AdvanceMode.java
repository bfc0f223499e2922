/*
 * Enum with two constants, AUTOMATIC and MANUAL, and no fields or behaviour.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

public enum AdvanceMode
{
  AUTOMATIC, MANUAL
}
