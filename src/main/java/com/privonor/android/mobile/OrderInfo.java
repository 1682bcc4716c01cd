/*
 * An immutable pair of SKU and order ID, handed to ICreateBillingFlowResultCallback together with
 * the invoice ID once the order is paid.
 */
package com.privonor.android.mobile;

/**
 * The order a billing flow was started for.
 */
final class OrderInfo {
    public final NonEmptyString skuNe;
    public final long orderId;

    OrderInfo(NonEmptyString skuNe, long orderId) {
        this.skuNe = skuNe;
        this.orderId = orderId;
    }
}
