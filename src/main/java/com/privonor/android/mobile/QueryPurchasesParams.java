/*
 * An immutable request for a purchase query, carrying only the product type passed to
 * PrivonorPurchaseManager.query.
 */
package com.privonor.android.mobile;

final class QueryPurchasesParams {
    private final String productType;

    /**
     * @param productType the product type to list, e.g. "inapp"
     */
    QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }
}
