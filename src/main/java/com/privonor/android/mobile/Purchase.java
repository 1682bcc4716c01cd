package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSON purchase record. It is parsed once, so invalid JSON fails construction with
 * JSONException.
 */
public final class Purchase {
    /**
     * The states that getPurchaseState returns.
     */
    @IntDef({PurchaseState.PURCHASED, PurchaseState.PENDING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private static final String FIELD_PURCHASE_EVENT_ID = "purchaseEventId";
    private static final String FIELD_TRACKING_ID = "trackingId";
    private final String jsonPurchaseInfo;
    private final String signature;
    private final JSONObject json;

    /**
     * Creates a purchase based on the provided data.
     *
     * @param jsonPurchaseInfo the original raw data (must be a valid JSON)
     * @param signature the signature as a string (expected to represent some UUID)
     */
    private Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.jsonPurchaseInfo = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    private ArrayList<String> asProductIds() {
        ArrayList<String> out = new ArrayList<String>();
        // A "productIds" array takes precedence over a single "productId". With neither present,
        // the list is empty.
        if (json.has("productIds")) {
            JSONArray productIds = json.optJSONArray("productIds");
            if (productIds != null) {
                for (int i = 0; i < productIds.length(); i++) {
                    // optString converts non-string entries to text instead of skipping them.
                    out.add(productIds.optString(i));
                }
            }
        } else if (json.has("productId")) {
            out.add(json.optString("productId"));
        }
        return out;
    }

    /**
     * Empty strings, null numbers and quantity < 1 are left out of the JSON, so the getters fall
     * back to their defaults. A null signature throws inside the try and comes back as a Left.
     */
    static Either<Error, Purchase> create(
            String productId,
            int quantity,
            UUID signature,
            Long orderId,
            Long originalOrderId,
            String developerPayload,
            String externalTransactionId,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            String trackingId,
            Integer purchaseEventId,
            String purchaseToken)
    {
        try {
            final var payload = new JSONObject()
                    .put("acknowledged", false);
            if (!TextUtils.isEmpty(purchaseToken)) {
                payload.put("purchaseToken", purchaseToken);
            }
            if (!TextUtils.isEmpty(productId)) {
                payload.put("productId", productId);
            }
            if (quantity >= 1) {
                payload.put("quantity", quantity);
            }
            if (orderId != null) {
                payload.put("orderId", orderId);
            }
            if (originalOrderId != null) {
                payload.put("originalOrderId", originalOrderId);
            }
            if (!TextUtils.isEmpty(developerPayload)) {
                payload.put("developerPayload", developerPayload);
            }
            if (!TextUtils.isEmpty(externalTransactionId)) {
                payload.put("externalTransactionId", externalTransactionId);
            }
            if (!TextUtils.isEmpty(obfuscatedAccountId)) {
                payload.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            if (!TextUtils.isEmpty(obfuscatedProfileId)) {
                payload.put("obfuscatedProfileId", obfuscatedProfileId);
            }
            if (!TextUtils.isEmpty(trackingId)) {
                payload.put(FIELD_TRACKING_ID, trackingId);
            }
            if (purchaseEventId != null) {
                payload.put(FIELD_PURCHASE_EVENT_ID, purchaseEventId);
            }
            return Either.right(new Purchase(payload.toString(), signature.toString()));
        } catch (Exception ex) {
            return Either.left(Error.of(ex, "Failed to encode a purchase token"));
        }
    }

    static Either<BillingResult, Purchase> createForPrivonor(
            NonEmptyString productId,
            int quantity,
            UUID signature,
            Long orderId,
            Long originalOrderId,
            String developerPayload,
            String externalTransactionId,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            String trackingId,
            Integer purchaseEventId)
    {
        // The encoded token becomes the purchaseToken of the new purchase. An Error from either
        // step is reported as a BillingResult.
        return (DecodedPurchaseToken.forPrivonor(productId, orderId, originalOrderId, quantity))
                .deflate()
                .flatMapRight(x -> Purchase.create(
                        productId.getString(),
                        quantity,
                        signature,
                        orderId,
                        originalOrderId,
                        developerPayload,
                        externalTransactionId,
                        obfuscatedAccountId,
                        obfuscatedProfileId,
                        trackingId,
                        purchaseEventId,
                        x
                ))
                .mapLeft(Error::toBillingResult);
    }

    /**
     * Generates new version 3 (name-based) UUID from the specified arguments.
     * @param seedA is some "seed" value
     * @param seedB is another "seed" value
     * @return a version 3 UUID generated from the specified arguments
     */
    static UUID generateSignature(long seedA, long seedB) {
        try {
            // Example: seeds 12 and 34 hash the UTF-8 bytes of "12:34". The same pair always
            // yields the same UUID.
            final var seedBytes = (new StringBuilder())
                    .append(seedA)
                    .append(":")
                    .append(seedB)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            return UUID.nameUUIDFromBytes(seedBytes);
        } catch (Exception ex) {
            Logger.errorD(Error.of(ex, "Failed to generate a signature (partA=%d partB=%d)", seedA, seedB));
            // Callers get null on failure; passing it to create turns into a Left.
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Purchase)) {
            return false;
        }
        final Purchase p = (Purchase) o;
        // Equality uses the raw JSON text and the signature. hashCode uses only the JSON, which
        // stays consistent with this.
        return TextUtils.equals(this.jsonPurchaseInfo, p.getOriginalJson())
            && TextUtils.equals(this.signature, p.getSignature());
    }

    /**
     * Returns the account identifiers (obfuscated IDs).
     */
    public AccountIdentifiers getAccountIdentifiers() {
        // optString returns "" for a missing key; empty is normalised to null.
        String accId = json.optString("obfuscatedAccountId");
        if (accId.isEmpty()) {
            accId = null;
        }
        String profileId = json.optString("obfuscatedProfileId");
        if (profileId.isEmpty()) {
            profileId = null;
        }
        // Returns null only when both IDs are absent.
        return ((accId != null) || (profileId != null)) ? (new AccountIdentifiers(accId, profileId)) : null;
    }

    /**
     * A free-form developer-specified string associated with this purchase.
     *
     * @return A string containing some additional data that you can use to keep track of a
     * user's order.
     */
    public String getDeveloperPayload() {
        // Returns "" rather than null when absent.
        return json.optString("developerPayload");
    }

    /**
     * Returns the external transaction ID or <code>null</code> if it is not set.
     */
    public String getExternalTransactionId() {
        return NonEmptyString.of(json.optString("externalTransactionId", ""))
                .map(NonEmptyString::getString)
                .orElse(null);
    }

    /**
     * A unique order identifier for the transaction.
     *
     * @return A string that represents the <code>orderId</code> on Purchase transaction.
     */
    public String getOrderId() {
        final String value = json.optString("orderId");
        // create stores orderId as a number. optString turns it into its decimal text, e.g. 1234
        // becomes "1234".
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Get a <code>String</code> representation of the purchase data.
     *
     * @return JSON object for the purchase.
     */
    public String getOriginalJson() {
        return jsonPurchaseInfo;
    }

    /**
     * A unique order identifier for the transaction of previous autorenewing purchase.
     *
     * @return A string indicates <code>orderId</code> on previous autorenewing purchase transaction.
     */
    public String getOriginalOrderId() {
        final String value = json.optString("originalOrderId");
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * The application package from which the purchase originated.
     */
    public String getPackageName() {
        // create never writes this field, so its purchases return "".
        return json.optString("packageName");
    }

    /**
     * Returns product IDs.
     */
    @NonNull
    public List<String> getProducts() {
        return asProductIds();
    }

    Optional<Integer> getPurchaseEventId() {
        try {
            // getInt throws when the field is missing or not numeric; both cases yield empty.
            return Optional.of(json.getInt(FIELD_PURCHASE_EVENT_ID));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * The state of the purchase.
     *
     * One of {@link PurchaseState#PURCHASED} or {@link PurchaseState#PENDING}.
     */
    @PurchaseState
    public int getPurchaseState() {
        // Only 4 maps to PENDING. Any other value, including a missing field (default 1), is
        // PURCHASED.
        final int state = json.optInt("purchaseState", 1);
        return (state == 4)
                ? PurchaseState.PENDING
                : PurchaseState.PURCHASED;
    }

    /**
     * The time the product was purchased, in milliseconds since the epoch (Jan 1, 1970).
     */
    public long getPurchaseTime() {
        // Returns 0 when absent; create never writes this field.
        return json.optLong("purchaseTime");
    }

    /**
     * A unique token for the {@link #getProducts() products} that have been purchased.
     * <p>
     * This identifies a purchase for a given product and user pair.</p>
     */
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * The quantity of the products included in this purchase.
     *
     * @return A number of items associated with this purchase.
     */
    public int getQuantity() {
        // The default of 1 matches create leaving out quantities below 1.
        return json.optInt("quantity", 1);
    }

    /**
     * The signature of the purchase (a UUID string).
     */
    public String getSignature() {
        return this.signature;
    }

    /**
     * Unique payment ID used for tracking purposes
     * @return a tracking ID or <code>null</code>
     */
    public String getTrackingId() {
        final String value = json.optString(FIELD_TRACKING_ID);
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Override
    public int hashCode() {
        return this.jsonPurchaseInfo.hashCode();
    }

    /**
     * Whether the purchase has been acknowledged.
     *
     * @return true if this item is acknowledged
     */
    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    /**
     * Whether the purchase is set to get renewed at the next period end.
     * @return true if this item is auto-renewing
     */
    public boolean isAutoRenewing() {
        return false;
    }
}
