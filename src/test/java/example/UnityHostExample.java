/*
 * Runs the payment bridge and then the web view the way a Unity game calls them, printing each
 * call and every message the game receives. The store, device and activity come from GameHost;
 * UnityMessages, set to print, records and prints each UnitySendMessage, and each step waits for
 * its expected message before the next call. The payment server runs only for the payment part and
 * closes at the end of the try block. The web view part prints the overlay's state before and
 * after a tap on the close button.
 */
package example;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreConsole;
import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.frontend.payment.unity.PaymentServiceUnityBridge;
import com.soldelin.core.frontend.webview.CoreWebView;
import com.soldelin.core.frontend.webview.ICoreWebViewCallbacks;
import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.Viewport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;
import testhost.GameHost;
import testhost.LineLogger;
import testhost.UnityMessages;

/**
 * Plays the Unity host's part, on Robolectric: the game's activity, the device with the Play Store
 * app, the store with two products, the payment server, and a logger that prints. It calls the
 * library as the game does and prints every message the game would receive. It is not a test:
 * it asserts nothing. Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        // Starts the activity, makes it UnityPlayer's current activity and installs the Play Store
        // app.
        Activity activity = GameHost.startGame();
        // Clears whatever an earlier run left in the store console before adding the two gem
        // packs.
        PlayStoreConsole.reset();
        PlayStoreConsole.addProduct("gems_small", BillingClient.ProductType.INAPP, "Small gems", "100 gems", 990_000, "EUR");
        PlayStoreConsole.addProduct("gems_large", BillingClient.ProductType.INAPP, "Large gems", "1000 gems", 4_990_000, "EUR");
        // The logger prints each line through print, so library logging appears among the calls.
        CoreLogger.configure(new LineLogger(UnityHostExample::print));
        CoreLogger.setLogLevel(2);
        // System.out is replaced from here on until stop() in the finally block.
        UnityMessages unity = UnityMessages.capture(true);

        try (PaymentServer ignored = PaymentServer.start()) {
            PaymentServiceUnityBridge payments = new PaymentServiceUnityBridge();
            print("> initialize(\"PaymentListener\")");
            payments.initialize("PaymentListener");
            // Each await runs the main looper until the named message arrives, and throws after 30
            // seconds otherwise.
            unity.await("Payment_Unity_OnInitializationSuccess");

            print("> connect(" + GameHost.CONFIG + ")");
            payments.connect(GameHost.CONFIG);
            unity.await("Payment_Unity_OnConnectSuccess");

            print("> requestProducts([\"gems_small\",\"gems_large\",\"gems_unknown\"])");
            // gems_unknown is not in the store, so the request includes a product the store does
            // not know.
            payments.requestProducts("[\"gems_small\",\"gems_large\",\"gems_unknown\"]");
            unity.await("Payment_Unity_OnProductRequestSuccess");

            print("> createPaymentSessionTrackingId() = " + payments.createPaymentSessionTrackingId());
            print("> getStoreCountryCode() = " + payments.getStoreCountryCode());

            print("> purchase(gems_small): the user does not pay in the store stand-in");
            payments.purchase("{\"productIdentifier\":\"gems_small\",\"featureMainType\":\"premium\",\"premiumAmount\":100}");
            // The store console completes no payment here, so the purchase ends in the cancelled
            // message.
            unity.await("Payment_Unity_OnPurchaseCancelled");

            print("> requestPendingPurchases(true, false)");
            payments.requestPendingPurchases(true, false);
            unity.await("Payment_Unity_OnContinuePendingPurchaseFinished");

            print("> setLocale(\"de\")");
            payments.setLocale("de");
            print("> disconnect()");
            payments.disconnect();
            print("> isConnected() = " + payments.isConnected());
        } finally {
            // Puts back the original System.out even when a step failed.
            unity.stop();
        }

        CoreWebView webView = new CoreWebView(activity, new ICoreWebViewCallbacks() {
            @Override
            public void onWebViewClosed() {
                print("web view: onWebViewClosed");
            }

            @Override
            public void onPageLoadingStarted(String url) {
                print("web view: onPageLoadingStarted " + url);
            }

            @Override
            public void onPageLoadingFinished(String url) {
                print("web view: onPageLoadingFinished " + url);
            }

            @Override
            public void onPageLoadingFailed(String error) {
                print("web view: onPageLoadingFailed " + error);
            }
        });
        print("> web view: show https://shop.example.com/offer with a close button");
        webView.updateWebView("https://shop.example.com/offer", new Viewport(40, 80, 640, 960),
                new Viewport(560, 80, 120, 60), new ButtonConfig("Close", Color.WHITE, Color.DKGRAY));
        webView.setVisibility(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the content view's last child, as CoreWebViewTest finds it.
        RelativeLayout overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        // isShown is true only while the overlay and all its parents are visible.
        print("web view: overlay " + (overlay.isShown() ? "shown" : "hidden") + " with " + overlay.getChildCount() + " views");
        print("> web view: press the close button");
        // Child 1 is the close button, so the click runs the same close path the user's tap would.
        overlay.getChildAt(1).performClick();
        print("web view: overlay " + (overlay.isShown() ? "shown" : "hidden"));
    }
}
