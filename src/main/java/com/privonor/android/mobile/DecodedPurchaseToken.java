/*
 * Models the values behind a purchase token and encodes them back into a token string. forPrivonor
 * builds an instance from a SKU, invoice ID, original order ID and quantity, and asPrivonor
 * exposes that part. deflate turns the values into URL-safe Base64 of a JSON object and reports
 * any encoding failure as an Error on the left.
 */
package com.privonor.android.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.json.JSONObject;

/**
 * The values a purchase token stands for.
 */
final class DecodedPurchaseToken {
    /**
     * The part of a token that a Privonor purchase carries.
     */
    static final class Privonor {
        /**
         * May be null for a free purchase. getInvoiceId wraps it in an Optional instead of
         * exposing the null.
         */
        private final Long invoiceId;
        private final Long originalOrderId;
        private final int quantity;

        private Privonor(Long invoiceId, Long originalOrderId, int quantity) {
            this.invoiceId = invoiceId;
            this.originalOrderId = originalOrderId;
            this.quantity = quantity;
        }

        public Optional<Long> getInvoiceId() {
            return Optional.ofNullable(invoiceId);
        }

        public Optional<Long> getOriginalOrderId() {
            return Optional.ofNullable(originalOrderId);
        }

        public int getQuantity() {
            return quantity;
        }
    }

    private final NonEmptyString skuNe;
    private final Privonor privonor;

    /**
     * Only forPrivonor calls this, and always with a non-null part, so asPrivonor is present for
     * every instance built here.
     */
    private DecodedPurchaseToken(NonEmptyString skuNe, Privonor privonor) {
        this.skuNe = skuNe;
        this.privonor = privonor;
    }

    /**
     * @param orderId the order ID of the purchase, which is its invoice ID
     * @param originalOrderId the ID of the order the purchase was paid for
     */
    public static DecodedPurchaseToken forPrivonor(NonEmptyString sku, Long orderId, Long originalOrderId, int quantity) {
        return new DecodedPurchaseToken(sku, new Privonor(orderId, originalOrderId, quantity));
    }

    public Optional<Privonor> asPrivonor() {
        return Optional.ofNullable(privonor);
    }

    /**
     * Encodes the token's values into a purchase token string (URL-safe Base64 of a JSON object).
     */
    public Either<Error, String> deflate() {
        try {
            // The boxed IDs go through JSONObject.put(String, Object); with org.json a null value
            // adds no key, so a free purchase's token has no invoiceId entry.
            final var json = new JSONObject()
                    .put("sku", skuNe.getString())
                    .put("invoiceId", privonor.invoiceId)
                    .put("originalOrderId", privonor.originalOrderId)
                    .put("quantity", privonor.quantity);
            // withoutPadding drops the trailing '=' characters, so the token holds only URL-safe
            // characters. UTF-8 bytes keep non-ASCII SKUs intact.
            return Either.right(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            // Any exception from building the JSON is caught here, so callers see a failure only
            // as a left that names the SKU.
            return Either.left(Error.of(ex, "Failed to encode a purchase token (sku=%s)", skuNe));
        }
    }

    public NonEmptyString getSkuNe() {
        return skuNe;
    }
}
