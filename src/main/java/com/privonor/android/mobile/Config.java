/*
 * Holds configuration for the event integration in nested holder classes. Events carries the poll
 * profile to apply while a paid invoice is awaited, and the switch for reporting free purchases.
 */
package com.privonor.android.mobile;

final class Config {
    static final class Integration {
        static final class Privonor {
            static final class Events {
                /**
                 * A PrivonorEventManager.QueryProfile, whose pollIntervalMillis sets the delay
                 * between polls while it is applied.
                 */
                private final PrivonorEventManager.QueryProfile queryProfileIfExpectingPurchases;
                private final boolean externalFreePurchaseHandlingEnabled;

                /**
                 * @param queryProfileIfExpectingPurchases how to poll while a paid invoice is
                 *     expected, or null not to poll for it
                 * @param externalFreePurchaseHandlingEnabled whether payments without an invoice
                 *     ID (free purchases) are reported
                 */
                Events(
                        PrivonorEventManager.QueryProfile queryProfileIfExpectingPurchases,
                        boolean externalFreePurchaseHandlingEnabled
                ) {
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                }

                /**
                 * Returns null unchanged when no polling was configured, so every caller has to
                 * handle that case itself.
                 */
                public PrivonorEventManager.QueryProfile getQueryProfileIfExpectingPurchases() {
                    return queryProfileIfExpectingPurchases;
                }

                public boolean isExternalFreePurchaseHandlingEnabled() {
                    return externalFreePurchaseHandlingEnabled;
                }
            }
        }
    }
}
