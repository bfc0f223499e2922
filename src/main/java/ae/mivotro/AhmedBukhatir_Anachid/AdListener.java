package ae.mivotro.AhmedBukhatir_Anachid;

/**
 * Stand-in for the ad service's listener type taken by AdHelper.attach; the ad service
 * is not part of this app.
 */
public interface AdListener
{
}
