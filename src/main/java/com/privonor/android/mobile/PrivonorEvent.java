/*
 * Parses one event object from the events service into a small class hierarchy keyed by its type
 * field. Payment holds the purchase fields and can be turned into a Purchase with an encoded
 * token. OrderPaid wraps the Payment nested under its payment key. PaymentMangled marks a payment
 * or order_paid event whose fields failed to parse. Every instance keeps the event ID and the full
 * JSON text.
 */
package com.privonor.android.mobile;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the events service, made from its JSON. A payment or a paid order whose fields
 * cannot be read is a PaymentMangled; an event of any other type is a plain PrivonorEvent.
 */
class PrivonorEvent {
    private static final String TYPE_PAYMENT = "payment";
    private static final String TYPE_ORDER_PAID = "order_paid";

    private final int id;
    private final String json;

    private PrivonorEvent(int id, String json) {
        this.id = id;
        this.json = json;
    }

    static PrivonorEvent fromJson(JSONObject json) throws JSONException {
        // The id is read before the try, so a missing or non-integer id escapes as a JSONException
        // and fails the whole list in getEvents.
        final int id = json.getInt("id");
        final String text = json.toString();
        try {
            // A missing or unknown type falls to the default case and gives a plain event.
            switch (json.optString("type")) {
                case TYPE_PAYMENT:
                    return Payment.fromJson(id, text, json);
                case TYPE_ORDER_PAID:
                    return new OrderPaid(id, text, Payment.fromJson(id, text, json.getJSONObject("payment")));
                default:
                    return new PrivonorEvent(id, text);
            }
        } catch (JSONException ex) {
            return new PaymentMangled(id, text);
        }
    }

    public int getId() {
        return id;
    }

    public String getJson() {
        return json;
    }

    /**
     * A payment for an order. A payment without an invoice ID is a free purchase.
     */
    static final class Payment extends PrivonorEvent {
        private final NonEmptyString sku;
        private final int quantity;
        private final long orderId;
        private final Long invoiceId;

        private Payment(int id, String json, NonEmptyString sku, int quantity, long orderId, Long invoiceId) {
            super(id, json);
            this.sku = sku;
            this.quantity = quantity;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
        }

        /**
         * text is the whole event's JSON even for order_paid, where payment is only the nested
         * object, so getJson on such a Payment returns the outer event. invoiceId stays null when
         * its key is absent, which marks a free purchase; a value that is present but not numeric
         * throws and makes the event mangled.
         */
        private static Payment fromJson(int id, String text, JSONObject payment) throws JSONException {
            return new Payment(
                    id,
                    text,
                    NonEmptyString.of(payment.getString("sku")).orElseThrow(() -> new JSONException("Empty SKU")),
                    payment.getInt("quantity"),
                    payment.getLong("orderId"),
                    payment.has("invoiceId") ? payment.getLong("invoiceId") : null
            );
        }

        public Optional<Long> getInvoiceId() {
            return Optional.ofNullable(invoiceId);
        }

        /**
         * The purchase's order ID is the invoice ID and its original order ID the order ID; it
         * carries this event's ID.
         */
        public Either<Error, Purchase> toPurchase() {
            // The token is encoded first, so an encoding failure yields its Error without calling
            // Purchase.create. flatMapRight returns a left from Purchase.create as it is. The
            // signature comes from orderId and this event's ID.
            return DecodedPurchaseToken.forPrivonor(sku, invoiceId, orderId, quantity)
                    .deflate()
                    .flatMapRight(token -> Purchase.create(
                            sku.getString(),
                            quantity,
                            Purchase.generateSignature(orderId, getId()),
                            invoiceId,
                            orderId,
                            null,
                            null,
                            null,
                            null,
                            null,
                            getId(),
                            token
                    ));
        }
    }

    static final class OrderPaid extends PrivonorEvent {
        private final Payment event;

        private OrderPaid(int id, String json, Payment event) {
            super(id, json);
            this.event = event;
        }

        public Payment getEvent() {
            return event;
        }
    }

    static final class PaymentMangled extends PrivonorEvent {
        private PaymentMangled(int id, String json) {
            super(id, json);
        }
    }
}
