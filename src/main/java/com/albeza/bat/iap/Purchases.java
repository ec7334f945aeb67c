/*
 * Wraps the Google Play in-app billing v3 service for one-time "inapp" items, reporting outcomes
 * to registered PurchasesListener objects. init() binds the service; when it connects,
 * isBillingSupported decides setupComplete and listeners get onSetupComplete. purchase() launches
 * the buy flow through the caller's activity and marks one async operation as running. The caller
 * must pass its activity results to handleActivityResult, which clears that mark and fires
 * onPurchase. getProducts, getPurchases and consume call the service synchronously, and
 * disposeWhenFinished unbinds it, waiting for a running purchase flow to end first.
 */
package com.albeza.bat.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.albeza.bat.Security;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchases {

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Item type definitions
    public static final String ITEM_TYPE_INAPP = "inapp";

    // Response object definitions
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Keys read from the Bundles and result Intents the service returns; each must match the
     * service's key exactly.
     */
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    /**
     * Unlike the keys above, this one names the request list sent to getSkuDetails.
     */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    // Failure result definitions
    public static final int PURCHASES_RESPONSE_DISPOSED = -2000;
    /**
     * Thrown by checkSetupComplete while init() has not yet had an OK from isBillingSupported.
     */
    public static final int PURCHASES_RESPONSE_NOT_COMPLETED = -2001;
    /**
     * Thrown by flagStartAsync when a purchase flow is already running.
     */
    public static final int PURCHASES_RESPONSE_ASYNC_OPERATION_IN_PROGRESS = -2002;
    /**
     * Thrown by consume for a null or empty purchase token.
     */
    public static final int PURCHASES_RESPONSE_INVALID_TOKEN = -2003;
    public static final int PURCHASES_RESPONSE_REMOTE_EXCEPTION = -1001;
    public static final int PURCHASES_RESPONSE_BAD_RESPONSE = -1002;
    public static final int PURCHASES_RESPONSE_VERIFICATION_FAILED = -1003;
    public static final int PURCHASES_RESPONSE_SEND_INTENT_FAILED = -1004;
    public static final int PURCHASES_RESPONSE_USER_CANCELED = -1005;
    public static final int PURCHASES_RESPONSE_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int PURCHASES_RESPONSE_UNKNOWN_ERROR = -1008;

    /**
     * Guards asyncInProgress, asyncOperation and the decision to dispose, so a purchase start and
     * a disposal cannot interleave.
     */
    private final Object asyncInProgressLock = new Object();
    /**
     * True from purchase() until handleActivityResult or a purchase failure clears it.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";
    private Context context;
    /**
     * Set only when isBillingSupported returns OK; purchase, handleActivityResult and consume
     * throw while it is false.
     */
    private boolean setupComplete;
    private boolean disposed;
    private boolean disposeAfterAsync;
    private byte[] signatureBase64;
    private IInAppBillingService inAppBillingservice;
    private ServiceConnection serviceConnection;
    private List<PurchasesListener> listeners;
    private ArrayList<String> productIds;
    /**
     * Recorded by purchase() so failure reports can name the item; it is null until the first
     * purchase.
     */
    private String currentSKU;
    /**
     * Lets handleActivityResult ignore activity results that belong to other requests.
     */
    private int requestCode;

    public Purchases(Context context, byte[] signatureBase64,
                     ArrayList<String> productIds) {
        // The application context is kept, so the binding does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.signatureBase64 = signatureBase64;
        this.listeners = new ArrayList<PurchasesListener>();
        this.productIds = productIds;
    }

    public void init() {

        // Returns early only after setup has succeeded.
        if (setupComplete) {
            return;
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                inAppBillingservice = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // A connection that arrives after disposal is ignored, and listeners are not told.
                if (disposed) {
                    return;
                }

                inAppBillingservice = IInAppBillingService.Stub
                        .asInterface(service);

                String packageName = context.getPackageName();
                int response;
                String responseDesc;

                try {

                    // Any non-OK answer is passed to listeners unchanged and leaves setupComplete
                    // false.
                    response = inAppBillingservice.isBillingSupported(3,
                            packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        setupComplete = true;
                        responseDesc = "Setup successful.";

                    } else {
                        responseDesc = "Error checking for billing v3 support.";
                    }

                } catch (RemoteException e) {
                    response = PURCHASES_RESPONSE_REMOTE_EXCEPTION;
                    responseDesc = "RemoteException while setting up in-app billing.";
                    e.printStackTrace();
                }

                // Fires for every connection outcome, asynchronously after init() returns, so
                // listeners added before the connection completes still hear it.
                fireOnSetupComplete(response, responseDesc);
            }
        };

        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package and checking that it resolves gives a
        // clear code 3 to listeners instead of a failed bind.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = context.getPackageManager()
                .queryIntentServices(serviceIntent, 0);

        if ((intentServices != null) && !intentServices.isEmpty()) {
            context.bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);

        } else {
            // Fires synchronously inside init(), so only listeners added before init() see this
            // case.
            fireOnSetupComplete(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        }

    }

    /**
     * The checks throw before the async flag is set, so a rejected call leaves no flow marked as
     * running; extraParameter goes to getBuyIntent as its developer payload argument.
     */
    public void purchase(Activity activity, String sku, int requestCode,
                         String extraParameter) throws PurchasesException {

        checkNotDisposed();
        checkSetupComplete("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        // Set before calling the service, so every failure report below names this sku.
        currentSKU = sku;

        try {

            Bundle buyIntentBundle = inAppBillingservice.getBuyIntent(3,
                    context.getPackageName(), sku, ITEM_TYPE_INAPP,
                    extraParameter);

            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // No activity result will follow, so the flow is ended here rather than in
                // handleActivityResult.
                flagEndAsync();
                fireOnPurchase(response, "Unable to buy item.",
                        getCurrentPurchaseFailedJSon());

            } else {
                PendingIntent pendingIntent = buyIntentBundle
                        .getParcelable(RESPONSE_BUY_INTENT);
                this.requestCode = requestCode;
                // The result arrives in the activity's onActivityResult, and the async flag stays
                // set until it is passed to handleActivityResult.
                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
            }

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            flagEndAsync();
            fireOnPurchase(PURCHASES_RESPONSE_SEND_INTENT_FAILED,
                    "Failed to send intent.", getCurrentPurchaseFailedJSon());

        } catch (RemoteException e) {
            e.printStackTrace();
            flagEndAsync();
            fireOnPurchase(PURCHASES_RESPONSE_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow.",
                    getCurrentPurchaseFailedJSon());
        }

    }

    /**
     * Returns false for other request codes so the caller can handle them; each true return
     * follows exactly one onPurchase call, but a failed disposed or setup check throws and
     * notifies nobody.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
                                        Intent data) throws PurchasesException {
        if (requestCode != this.requestCode) {
            return false;
        }

        checkNotDisposed();
        checkSetupComplete("handleActivityResult");
        // Clearing the flag first frees the flow whatever the outcome; if disposal was deferred it
        // runs here, yet the listeners below are still called because dispose leaves the listener
        // list intact.
        flagEndAsync();

        Log.d("bat", "handleActivityResult");

        if (data == null) {
            fireOnPurchase(PURCHASES_RESPONSE_BAD_RESPONSE,
                    "Null data in IAB result", getCurrentPurchaseFailedJSon());
            return true;
        }

        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both the activity result and the service code to be OK; a missing
        // RESPONSE_CODE counts as OK.
        if (resultCode == Activity.RESULT_OK
                && responseCode == BILLING_RESPONSE_RESULT_OK) {

            if (purchaseData != null && dataSignature != null) {

                try {
                    // Parsing first means malformed purchase data is reported as BAD_RESPONSE
                    // before any signature check; the parsed object only supplies productId for
                    // the message.
                    JSONObject purchase = new JSONObject(purchaseData);
                    boolean verified = Security.verifyPurchase(signatureBase64,
                            purchaseData, dataSignature);

                    if (!verified) {
                        fireOnPurchase(PURCHASES_RESPONSE_VERIFICATION_FAILED,
                                "Signature verification failed for sku: "
                                        + purchase.optString("productId"),
                                getCurrentPurchaseFailedJSon());

                        return true;

                    } else {
                        // On success listeners get the signed JSON string itself, not the
                        // productId stub.
                        fireOnPurchase(BILLING_RESPONSE_RESULT_OK, "Success",
                                purchaseData);
                    }

                } catch (JSONException e) {
                    fireOnPurchase(PURCHASES_RESPONSE_BAD_RESPONSE,
                            "Failed to parse purchase data.",
                            getCurrentPurchaseFailedJSon());
                    return true;
                }

            } else {
                fireOnPurchase(PURCHASES_RESPONSE_UNKNOWN_ERROR,
                        "Unexpected purchase data or data signature",
                        getCurrentPurchaseFailedJSon());
                return true;
            }

        } else if (resultCode == Activity.RESULT_OK) {
            // The service's own failure code is passed on unchanged.
            fireOnPurchase(responseCode, "Problem purchashing item.",
                    getCurrentPurchaseFailedJSon());

        } else if (resultCode == Activity.RESULT_CANCELED) {
            fireOnPurchase(PURCHASES_RESPONSE_USER_CANCELED, "User canceled.",
                    getCurrentPurchaseFailedJSon());

        } else {
            fireOnPurchase(PURCHASES_RESPONSE_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response.", getCurrentPurchaseFailedJSon());
        }

        return true;
    }

    private void checkSetupComplete(String operation) throws PurchasesException {
        if (!setupComplete) {
            throw new PurchasesException("Purchases not initializaed: "
                    + operation, PURCHASES_RESPONSE_NOT_COMPLETED);
        }
    }

    private void checkNotDisposed() throws PurchasesException {
        if (disposed) {
            throw new PurchasesException(
                    "Purchases was disposed of, so it cannot be used.",
                    PURCHASES_RESPONSE_DISPOSED);
        }
    }

    public void addListener(PurchasesListener listener) {
        // Duplicates are skipped, so a listener is called once per event.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(PurchasesListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void fireOnSetupComplete(int response, String responseDesc) {

        List<PurchasesListener> listenersCopy;

        synchronized (listeners) {
            // The copy is taken under the lock and walked outside it, so a listener may add or
            // remove listeners during its callback without disturbing the loop.
            listenersCopy = new ArrayList<PurchasesListener>(listeners);
        }

        for (int i = 0; i < listenersCopy.size(); i++) {
            listenersCopy.get(i).onSetupComplete(response, responseDesc);
        }
    }

    protected void fireOnPurchase(int response, String responseDesc,
                                  String purchaseData) {

        List<PurchasesListener> listenersCopy;

        synchronized (listeners) {
            listenersCopy = new ArrayList<PurchasesListener>(listeners);
        }

        for (int i = 0; i < listenersCopy.size(); i++) {
            listenersCopy.get(i).onPurchase(response, responseDesc,
                    purchaseData);
        }
    }

    /**
     * Makes no setup or disposal checks, so it needs a connected service, that is, after
     * onSetupComplete reported OK; returns null when the reply has no details list.
     */
    public List<String> getProducts() throws RemoteException {

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, productIds);
        Bundle skuDetails = inAppBillingservice.getSkuDetails(3,
                context.getPackageName(), ITEM_TYPE_INAPP, querySkus);

        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            return null;
        }

        return skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
    }

    /**
     * Pages through owned items with the continuation token and keeps only entries
     * Security.verifyPurchase accepts; any non-OK page or missing key returns null, discarding
     * pages already gathered.
     */
    public List<String> getPurchases() throws RemoteException {
        List<String> purchases = new ArrayList<String>();

        String continueToken = null;
        do {
            Bundle ownedItems = inAppBillingservice.getPurchases(3,
                    context.getPackageName(), ITEM_TYPE_INAPP, continueToken);

            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return null;
            }

            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems
                    .containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return null;
            }

            ArrayList<String> purchaseDataList = ownedItems
                    .getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems
                    .getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

            // The data and signature lists are read in step: entry i of one goes with entry i of
            // the other.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);

                boolean verified = Security.verifyPurchase(signatureBase64,
                        purchaseData, signature);

                if (verified) {
                    purchases.add(purchaseData);
                }
            }

            // A null or empty token ends the loop; otherwise the next request continues from it.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);

        } while (!TextUtils.isEmpty(continueToken));

        return purchases;
    }

    private void flagStartAsync(String operation) throws PurchasesException {
        synchronized (asyncInProgressLock) {
            // Testing and setting under one lock stops two threads from both starting a flow.
            if (asyncInProgress) {
                throw new PurchasesException(
                        "Can't start async operation (" + operation
                                + ") because another async operation ("
                                + asyncOperation + ") is in progress.",
                        PURCHASES_RESPONSE_ASYNC_OPERATION_IN_PROGRESS);
            }
            asyncOperation = operation;
            asyncInProgress = true;
        }
    }

    /**
     * A missing code counts as OK, a Long such as 7L is narrowed to 7, and any other type gives
     * Integer.MIN_VALUE, which never equals OK and so counts as failure.
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;

        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();

        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();

        } else {
            return Integer.MIN_VALUE;
        }
    }

    private int getResponseCodeFromIntent(Intent intent) {
        // Same rules as getResponseCodeFromBundle, applied to the result intent's extras.
        Object responseCode = intent.getExtras().get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;

        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();

        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();

        } else {
            return Integer.MIN_VALUE;
        }
    }

    private void flagEndAsync() {
        synchronized (asyncInProgressLock) {
            asyncOperation = "";
            asyncInProgress = false;
            if (disposeAfterAsync) {
                // dispose takes the same lock again; Java monitors are reentrant, and with the
                // flag just cleared its check lets disposal go ahead.
                dispose();
            }
        }
    }

    /**
     * Does nothing while a flow is running; disposeWhenFinished records the request so
     * flagEndAsync can dispose later.
     */
    private void dispose() {
        synchronized (asyncInProgressLock) {
            if (asyncInProgress) {
                return;
            }
        }

        setupComplete = false;
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        // From here on, the disposed and setup checks make purchase, handleActivityResult and
        // consume throw.
        disposed = true;
        context = null;
        serviceConnection = null;
        inAppBillingservice = null;
    }

    public void disposeWhenFinished() {
        synchronized (asyncInProgressLock) {
            if (asyncInProgress) {
                disposeAfterAsync = true;

            } else {
                dispose();
            }
        }
    }

    public String getCurrentPurchaseFailedJSon() {
        // With sku coins_10 this returns {"productId": "coins_10"}; before any purchase it returns
        // {"productId": "null"}.
        return "{\"productId\": \"" + currentSKU + "\"}";
    }

    /**
     * Synchronous and independent of the async flag; failures are thrown, not sent to listeners,
     * and a non-OK service answer becomes the exception's code.
     */
    public void consume(String sku, String token) throws PurchasesException {

        checkNotDisposed();
        checkSetupComplete("consume");

        try {

            if (token == null || token.equals("")) {
                // Thrown inside the try, but only RemoteException is caught, so this exception
                // reaches the caller unchanged.
                throw new PurchasesException(
                        "PurchaseInfo is missing token for sku: " + sku,
                        PURCHASES_RESPONSE_INVALID_TOKEN);
            }

            int response = inAppBillingservice.consumePurchase(3,
                    context.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new PurchasesException("Error consuming sku " + sku,
                        response);
            }

        } catch (RemoteException e) {
            throw new PurchasesException("Remote exception while consuming.", e,
                    PURCHASES_RESPONSE_REMOTE_EXCEPTION);
        }
    }

}
