/*
 * Sets up what the library expects from a game's device: an activity from Robolectric registered
 * as UnityPlayer's current activity, installed packages in the shadow package manager, and
 * products in PlayStoreConsole. CONFIG and PAYMENT_CONFIG describe one configuration twice, once
 * as the JSON the bridge takes and once as the object game code builds. waitUntil is how the tests
 * wait for answers: it keeps running the main looper while other threads work, and it fails after
 * 30 seconds.
 */
package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreConsole;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What the game's device and Unity provide: the activity, the Play Store app, the store's products.
 */
public final class GameHost {
    /**
     * The package name the tests install as the Play Store app.
     */
    public static final String PLAY_STORE = "com.android.vending";
    /** A config as Unity sends it: keys in UpperCamelCase, the environment (STAGING) as a number. */
    public static final String CONFIG = "{\"PlayerId\":42,\"GameName\":\"game\",\"WorldId\":\"w1\",\"Market\":\"market\","
            + "\"UserAgent\":\"agent\",\"MarketReferrer\":\"\",\"ShouldRequestSubscriptions\":true,\"Environment\":2,"
            + "\"Device\":\"phone\",\"TimeoutInMs\":5000}";

    /** The same config as the game's code builds it. */
    public static final PaymentConfig PAYMENT_CONFIG = new PaymentConfig(PaymentEnvironment.STAGING, 42, "game", "w1",
            "market", "agent", "", true, "phone", 5000);

    private GameHost() {
    }

    /** Starts the game's activity, as Unity's, on a device with the Play Store app. */
    public static Activity startGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Code that reads UnityPlayer.currentActivity finds this activity.
        UnityPlayer.currentActivity = activity;
        installApp(PLAY_STORE, "45.1.19");
        return activity;
    }

    public static void installApp(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with the shadow package manager, so package queries find it with
        // the given version name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void uninstallApp(String packageName) {
        // Removes a package, so tests can run on a device without the Play Store app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
    }

    /** Two gem packs and two subscriptions, as the store console lists them. */
    public static void stockStore() {
        // Reset first so products from earlier tests do not stay listed.
        PlayStoreConsole.reset();
        PlayStoreConsole.addProduct("gems_small", BillingClient.ProductType.INAPP, "Small gems", "100 gems", 990_000, "EUR");
        PlayStoreConsole.addProduct("gems_large", BillingClient.ProductType.INAPP, "Large gems", "1000 gems", 4_990_000, "EUR");
        PlayStoreConsole.addProduct("vip_monthly", BillingClient.ProductType.SUBS, "VIP", "VIP for a month", 2_990_000, "EUR");
        PlayStoreConsole.addProduct("vip_yearly", BillingClient.ProductType.SUBS, "VIP+", "VIP for a year", 29_990_000, "EUR");
    }

    /**
     * Runs the main looper, where the store answers, until the condition holds; the payment
     * server answers on other threads meanwhile.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 30 seconds of wall time, not looper time.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // The main looper is idled before each check, so work posted there has run by the time
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // The short sleep gives threads other than the main one time to answer before the
                // next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
