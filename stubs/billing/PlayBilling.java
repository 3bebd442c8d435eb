// Stands in for the Play billing service, which this machine cannot reach: it answers from the
// purchases recorded here, and none is recorded unless a test's own call records one.
package billing;

public class PlayBilling {

    private static boolean premiumPurchased;

    public static boolean isPremiumPurchased() {
        return premiumPurchased;
    }

    public static void setPremiumPurchased(boolean purchased) {
        premiumPurchased = purchased;
    }
}
