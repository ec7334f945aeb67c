package com.albeza.bat.iap;

/**
 * On purchase, purchaseData is the signed JSON on success, otherwise a productId stub.
 */
public interface PurchasesListener {
    public void onSetupComplete(int response, String responseDesc);
    public void onPurchase(int response, String responseDesc,
                           String purchaseData);
}
