package config;

/**
 * Fixed values shared by the screens.
 */
public final class Constants {

    /**
     * Hosts besides the reseller's own domain that may load inside the app's WebView, such as the
     * payment gateway pages a deposit or an order leads to. Compared without a leading "www.".
     */
    public static final String[] TRUSTED_HOSTS = {
            "pay.reseller.example",
            "checkout.reseller.example"
    };

    private Constants() {
    }
}
