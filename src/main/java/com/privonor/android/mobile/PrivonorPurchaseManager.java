/*
 * Declares the operations every purchase manager implements: querying purchases, finishing a
 * billing flow and consuming a purchase. Failures come back as a BillingResult on the left. query
 * and consume run asynchronously, taking a retry policy, a thread pool, and a Consumer of
 * StartStopWatch for timing.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The common base of the purchase managers.
 */
abstract class PrivonorPurchaseManager {
    static final class QueryResult {
        private final List<Purchase> purchases;

        QueryResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchases() {
            return purchases;
        }
    }

    /**
     * Implementations of completeBillingFlow receive this callback to turn a paid order and its
     * invoice ID into purchases. A BillingResult on the left reports a failure.
     */
    interface ICreateBillingFlowResultCallback {
        /**
         * Makes the purchases of a paid order.
         */
        Either<BillingResult, List<Purchase>> onCreateBillingFlowResult(OrderInfo orderInfo, long invoiceId);
    }

    public abstract CompletableFuture<Either<BillingResult, QueryResult>> query(
            AuthToken uncertainAuthToken,
            QueryPurchasesParams params,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> clock
    );

    /**
     * @return the purchases of the flow, or empty when they arrive later
     */
    public abstract Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            XPayments.Result billingResult,
            OrderInfo billingOrderInfo,
            ICreateBillingFlowResultCallback createBillingFlowResultCallback
    );

    public abstract CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            AuthToken uncertainAuthToken,
            ConsumeParams params,
            DecodedPurchaseToken decodedPurchaseToken,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> clock
    );
}
