/*
 * Wraps XStore's callback requests for creating an order, reading an order and listing virtual
 * items as futures of Either. Errors go on the left, whether a callback reports them or they are
 * thrown while issuing the request. Before each request XStore.init is called with the project ID
 * and a token. The token kept by updateAuthToken is therefore what order requests use, and it is
 * null until the first update.
 */
package com.privonor.android.mobile;

import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

final class PrivonorStoreManager {
    private final ProjectId projectId;

    /**
     * Last token passed to updateAuthToken, null until then; applied again before each request.
     */
    private AuthToken authToken;

    public PrivonorStoreManager(ProjectId projectId) {
        this.projectId = projectId;
    }

    /**
     * @see com.privonor.android.store.XStore
     */
    private void applyAuthToken(AuthToken uncertainAuthToken) {
        // A null token is passed to init as null, so requests issued after that carry no token.
        XStore.init(
                projectId.value,
                uncertainAuthToken != null ? uncertainAuthToken.getValue().toString() : null
        );
    }

    public CompletableFuture<Either<Error, CreateOrderResponse>> createOrderBySkuAsync(
            String sku,
            PaymentOptions paymentOptions,
            long itemQuantity,
            String returnUrl
    ) {
        final CompletableFuture<Either<Error, CreateOrderResponse>> future = new CompletableFuture<>();

        // [try to create an order]
        try {
            applyAuthToken(authToken);

            XStore.createOrderByItemSku(
                    new CreateOrderCallback() {
                        @Override
                        public void onSuccess(CreateOrderResponse innerResponse) {
                            FutureUtils.completeAsRight(future, innerResponse);
                        }

                        @Override
                        public void onError(Throwable t, String errorMessage) {
                            FutureUtils.completeAsLeft(
                                    future,
                                    Error.of(
                                            t,
                                            "Failed to create an order (sku=%s)\n  %s",
                                            sku,
                                            errorMessage
                                    )
                            );
                        }
                    },
                    sku,
                    paymentOptions,
                    itemQuantity,
                    returnUrl
            );
        } catch (Exception e) {
            // A throw from init or from issuing the request becomes Left instead of reaching the
            // caller.
            FutureUtils.completeAsLeft(future, Error.of(e, "Failed to issue a create order request (sku=%s)", sku));
        }

        return future;
    }

    public CompletableFuture<Either<Error, OrderResponse>> queryOrderAsync(long orderId) {
        final CompletableFuture<Either<Error, OrderResponse>> future = new CompletableFuture<>();

        // [try to query the order]
        try {
            applyAuthToken(authToken);

            // The order ID is sent to XStore as its decimal string.
            XStore.getOrder(
                    new GetOrderCallback() {
                        @Override
                        public void onSuccess(OrderResponse innerResponse) {
                            FutureUtils.completeAsRight(future, innerResponse);
                        }

                        @Override
                        public void onError(Throwable t, String errorMessage) {
                            FutureUtils.completeAsLeft(
                                    future,
                                    Error.of(t, "Failed to query order (order_id=%d)\n  %s", orderId, errorMessage)
                            );
                        }
                    },
                    String.valueOf(orderId)
            );
        } catch (Exception e) {
            FutureUtils.completeAsLeft(future, Error.of(e, "Failed to issue an order query request (order_id=%d)", orderId));
        }

        return future;
    }

    public CompletableFuture<Either<Error, VirtualItemsResponse>> queryVirtualItemsAsync(
            int count,
            int offset,
            String locale,
            List<String> additionalFields,
            String sku,
            Boolean promoCode,
            boolean attachAuthToken
    ) {
        final CompletableFuture<Either<Error, VirtualItemsResponse>> future = new CompletableFuture<>();

        // [try to query the virtual items]
        try {
            // With attachAuthToken false, the request is issued with no token. The finally block
            // then applies the stored token again once the request has been issued, whether or not
            // issuing threw, without waiting for the response.
            applyAuthToken(attachAuthToken ? authToken : null);

            XStore.getVirtualItems(
                    new GetVirtualItemsCallback() {
                        @Override
                        public void onSuccess(VirtualItemsResponse response) {
                            FutureUtils.completeAsRight(future, response);
                        }

                        @Override
                        public void onError(Throwable throwable, String errorMessage) {
                            FutureUtils.completeAsLeft(
                                    future,
                                    Error.of(throwable, "Failed to fetch virtual items page (offset=%d count=%d):\n%s", offset, count, errorMessage)
                            );
                        }
                    },
                    count,
                    offset,
                    locale,
                    additionalFields,
                    sku,
                    promoCode
            );
        } catch (Exception e) {
            FutureUtils.completeAsLeft(future, Error.of(e, "Failed to fetch virtual items page (offset=%d count=%d)", offset, count));
        } finally {
            applyAuthToken(authToken);
        }

        return future;
    }

    /**
     * Stores the token and applies it to XStore at once. Later requests and the restore after a
     * virtual items query use it.
     */
    public void updateAuthToken(AuthToken newToken) {
        authToken = newToken;
        applyAuthToken(authToken);
    }
}
