/*
 * Drives in-app purchases against the BillingService installed in the Robolectric application. It
 * covers buying through the store's checkout activity, listing products and owned purchases, the
 * purchases-updated broadcast and teardown, and a start with no store. A separate Purchases object
 * built on a freshly generated RSA key shows how each kind of checkout answer is verified, parsed
 * and passed to listeners, and how consuming removes an owned purchase. Security.verifyPurchase is
 * also checked on its own against wrong key, data and signature.
 */
package com.albeza.bat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.albeza.bat.iap.Purchases;
import com.albeza.bat.iap.PurchasesException;
import com.albeza.bat.iap.PurchasesListener;
import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Action of the broadcast the activity listens for while alive. It is sent by hand here to
     * trigger an update.
     */
    private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    /**
     * One purchase record in the store's JSON form. Replacing its token elsewhere makes data that
     * no longer matches a signature made over this text.
     */
    private static final String PURCHASE = "{\"productId\":\"product_1\",\"purchaseToken\":\"token-1\"}";

    /** Runs the store's checkout for the last buy intent and hands its result back to the app. */
    private static void checkout(Activity activity) {
        // The buy intent is started on the application, so it is read from the application's
        // shadow. Running the checkout activity on it gives the store's result code and intent,
        // and receiveResult delivers them to the activity's onActivityResult.
        Intent buy = shadowOf(App.application()).getNextStartedActivity();
        ShadowActivity checkout = shadowOf(Robolectric.buildActivity(BillingService.Checkout.class, buy).create().get());
        shadowOf(activity).receiveResult(buy, checkout.getResultCode(), checkout.getResultIntent());
    }

    /**
     * Signs the string's default-charset bytes with SHA1withRSA and returns the signature as
     * Base64 without line breaks, the form verifyPurchase reads.
     */
    private static String sign(KeyPair pair, String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Each call makes a new 1024-bit RSA pair, so a signature from one call never verifies under a
     * key from another.
     */
    private static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void purchaseEndsCancelledAtTheUnpaidStoreAndASecondOneWaits() {
        Activity activity = App.start().get();
        ShadowLog.clear();
        // The second purchase comes while the first checkout is still open and is refused at once
        // with -2002. The checkout then ends with -1005, user cancelled, and both reports name
        // product_1.
        activity.purchase("product_1");
        activity.purchase("product_2");
        checkout(activity);
        assertEquals(Arrays.asList("onPurchase(-2002, Can't start async operation (launchPurchaseFlow) because"
                        + " another async operation (launchPurchaseFlow) is in progress., {\"productId\": \"product_1\"})",
                "onPurchase(-1005, User canceled., {\"productId\": \"product_1\"})"), App.logged("Native"));
    }

    @Test
    public void productsOwnedPurchasesUpdatesAndDispose() throws Exception {
        // The store is installed before the activity is built, so the activity's setup finds it.
        BillingService store = BillingService.install(App.application());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertArrayEquals(new Object[] {"{\"productId\":\"product_1\",\"type\":\"inapp\"}",
                "{\"productId\":\"product_2\",\"type\":\"inapp\"}"}, activity.getProducts());
        // Signed with another key than the shipped one: it does not verify.
        store.own(PURCHASE, sign(keyPair(), PURCHASE));
        // The stored purchase fails verification against the app's key, so getPurchases leaves it
        // out and returns an empty array.
        assertArrayEquals(new Object[0], activity.getPurchases());

        ShadowLog.clear();
        // The broadcast sent while the activity lives reaches native once. The one sent after
        // destroy reaches nothing, because the receiver is unregistered and the service connection
        // unbound by then.
        App.application().sendBroadcast(new Intent(UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        App.application().sendBroadcast(new Intent(UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("onPurchasesUpdated()"), App.logged("Native"));
        assertFalse(shadowOf(App.application()).hasReceiverForIntent(new Intent(UPDATED)));
        assertEquals(1, shadowOf(App.application()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutTheStoreSetupFailsAndPurchaseIsRefused() {
        // No BillingService is installed, so no setup result reaches native. The purchase is
        // refused with -2001, and the product id is reported as null.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.purchase("product_1");
        assertEquals(Arrays.asList("getKey(392 bytes)", "chartboostDidInitialize()",
                "onPurchase(-2001, Purchases not initializaed: launchPurchaseFlow, {\"productId\": \"null\"})"),
                App.logged("Native"));
    }

    @Test
    public void resultsAreVerifiedParsedAndPassedOnAndOwnedPurchasesConsumed() throws Exception {
        BillingService store = BillingService.install(App.application());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPair pair = keyPair();
        final List<String> results = new ArrayList<String>();
        // The public key is passed Base64-encoded with the one product id, so this object verifies
        // against the generated pair and not the app's key.
        Purchases purchases = new Purchases(activity, Base64.encode(pair.getPublic().getEncoded(), Base64.DEFAULT),
                new ArrayList<String>(Arrays.asList("product_1")));
        purchases.addListener(new PurchasesListener() {
            public void onSetupComplete(int response, String responseDesc) {
                results.add(response + " " + responseDesc);
            }

            public void onPurchase(int response, String responseDesc, String purchaseStatus) {
                results.add(response + " " + responseDesc + " " + purchaseStatus);
            }
        });
        purchases.init();
        // Idling lets setup finish and report "0 Setup successful." before any purchase starts.
        shadowOf(Looper.getMainLooper()).idle();

        String signature = sign(pair, PURCHASE);
        // Five answers in order: a good signed purchase, data whose token changed after signing,
        // validly signed data that is not JSON, no intent at all, and an intent with only response
        // code 7.
        Intent[] answers = {
                new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature),
                new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE.replace("token-1", "token-2"))
                        .putExtra("INAPP_DATA_SIGNATURE", signature),
                new Intent().putExtra("INAPP_PURCHASE_DATA", "not json")
                        .putExtra("INAPP_DATA_SIGNATURE", sign(pair, "not json")),
                null,
                new Intent().putExtra("RESPONSE_CODE", 7)};
        for (Intent answer : answers) {
            // Request code 5 is used both to start the purchase and to return its result, which is
            // why handleActivityResult claims each answer and returns true.
            purchases.purchase(activity, "product_1", 5, "");
            assertTrue(purchases.handleActivityResult(5, android.app.Activity.RESULT_OK, answer));
        }
        String failed = " {\"productId\": \"product_1\"}";
        // Only the first answer succeeds and passes the purchase JSON on. The others report their
        // own codes with the product id in a short JSON, and code 7 from the store is passed
        // through as it came.
        assertEquals(Arrays.asList("0 Setup successful.", "0 Success " + PURCHASE,
                "-1003 Signature verification failed for sku: product_1" + failed,
                "-1002 Failed to parse purchase data." + failed, "-1002 Null data in IAB result" + failed,
                "7 Problem purchashing item." + failed), results);

        // Both purchases are owned, but only the one whose data matches the signature comes back
        // from getPurchases.
        store.own(PURCHASE, signature);
        store.own(PURCHASE.replace("token-1", "token-2"), signature);
        assertEquals(Collections.singletonList(PURCHASE), purchases.getPurchases());
        // Consuming the token removes the purchase. Consuming it a second time throws
        // PurchasesException with code 8.
        purchases.consume("product_1", "token-1");
        assertEquals(Collections.emptyList(), purchases.getPurchases());
        try {
            purchases.consume("product_1", "token-1");
            throw new AssertionError("consumed twice");
        } catch (PurchasesException e) {
            assertEquals(8, e.getCode());
        }
    }

    @Test
    public void verifyPurchaseRefusesMissingOrWrongInput() throws Exception {
        KeyPair pair = keyPair();
        byte[] key = Base64.encode(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String signature = sign(pair, PURCHASE);
        // Each later check changes one input: empty data, empty key, a signature that is not
        // Base64, or a signature from another key. Each must give false rather than throw.
        assertTrue(Security.verifyPurchase(key, PURCHASE, signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
        assertFalse(Security.verifyPurchase(new byte[0], PURCHASE, signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE, "not base64!"));
        assertFalse(Security.verifyPurchase(key, PURCHASE, sign(keyPair(), PURCHASE)));
    }
}
