/*
 * Carries the purchase token of a consume request as an immutable value, read through its getter.
 */
package com.privonor.android.mobile;

final class ConsumeParams {
    private final String purchaseToken;

    ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
