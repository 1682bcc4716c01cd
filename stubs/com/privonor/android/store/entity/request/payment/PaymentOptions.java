// Stand-in for the Privonor store SDK (see XStore): the payment options of a new order, none of
// which the stand-in reads.
package com.privonor.android.store.entity.request.payment;

public final class PaymentOptions {
}
