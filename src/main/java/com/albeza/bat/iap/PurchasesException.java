/*
 * Checked exception from Purchases that carries a numeric code next to its message: either a
 * billing service response or one of the negative local codes.
 */
package com.albeza.bat.iap;

public class PurchasesException extends Exception {

    private static final long serialVersionUID = 1L;
    private int code;


    PurchasesException(String message, int code) {
        super(message);
        this.code = code;
    }

    PurchasesException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }


    public int getCode() {
        return this.code;
    }

}
