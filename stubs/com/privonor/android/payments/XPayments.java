// Stand-in for the Privonor payments SDK: the result that its payment screen gives.
package com.privonor.android.payments;

public final class XPayments {
    public static final class Result {
        private final String invoiceId;

        /**
         * @param invoiceId the invoice of a paid order, or null when nothing was paid
         */
        public Result(String invoiceId) {
            this.invoiceId = invoiceId;
        }

        public String getInvoiceId() {
            return invoiceId;
        }
    }
}
