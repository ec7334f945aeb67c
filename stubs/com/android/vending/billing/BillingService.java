package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing service (in-app billing API 3), which is not rebuilt here. It
 * does the real work over what it holds and answers unpaid: "inapp" is supported, each product
 * asked gets a details entry, the checkout ends cancelled, and nothing is owned until a test's own
 * call to own() gives it a purchase; consumePurchase removes an owned token. install() lets a run
 * find it as Android does with the store installed.
 */
public class BillingService extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;
    private static final String INAPP = "inapp", RESPONSE_CODE = "RESPONSE_CODE";

    private final Application application;
    /** Owned purchases by token: product id, purchase data and signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    private BillingService(Application application) {
        this.application = application;
    }

    /**
     * Registers the service under the store's package for the BIND intent, and hands this binder
     * to whoever binds with it.
     */
    public static BillingService install(Application application) {
        BillingService service = new BillingService(application);
        ComponentName component = new ComponentName(PACKAGE, BillingService.class.getName());
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(BIND));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage(PACKAGE), component, service);
        return service;
    }

    /** Gives the store an owned purchase; the data is the store's JSON with its token. */
    public void own(String purchaseData, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        owned.put(purchase.getString("purchaseToken"),
                new String[] {purchase.getString("productId"), purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && INAPP.equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Map<String, String> entry = new LinkedHashMap<String, String>();
            entry.put("productId", productId);
            entry.put("type", type);
            details.add(new JSONObject(entry).toString());
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent checkout = new Intent().setComponent(new ComponentName(PACKAGE, Checkout.class.getName()))
                .putExtra("productId", sku);
        Bundle reply = response(OK);
        reply.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(application, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(),
                signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            items.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt(RESPONSE_CODE, code);
        return reply;
    }

    /** The store's checkout: nothing is paid here, so it ends cancelled by the user. */
    public static class Checkout extends android.app.Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, USER_CANCELED));
            finish();
        }
    }
}
