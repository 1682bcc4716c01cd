package com.privonor.android.mobile;

import android.text.TextUtils;

import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

final class MiscUtils {
    /**
     * Builds a new error message about an invalid connection state.
     *
     * The resulting message is a text that may be represented as follows:
     * "${PREFIX}Wrong connection state (expected=${X} current=${Y})"
     *
     * ${X} is a name of an allowed connection state
     * ${Y} is a name of the current connection state
     *
     * ${PREFIX} is an optional message prefix (a free-form string).
     * "Wrong" is used only when the stripped prefix ends with a character that is neither
     * a space, a letter nor a digit; otherwise " wrong" is used.
     *
     * @param prefix optional prefix
     * @param allowedStates the allowed state(s)
     * @param currentState the current state
     * @return new error message
     */
    public static String buildWrongConnectionStateErrorMessage(String prefix, String allowedStates, IBillingConnectionState currentState) {
        // Example: prefix "Billing:" ends in punctuation, giving "Billing:Wrong connection state
        // ...". Prefix "Billing" gives "Billing wrong connection state ...".
        boolean capitalized = NonEmptyString.of(prefix).flatMap(x -> {
            return NonEmptyString.of(x.getString().strip())
                    .filter(y -> {
                        final var s = y.getString();
                        // The stripped string is non-empty here, so the last index is at least 0.
                        final var chr = s.charAt(s.length() - 1);
                        return !Character.isSpaceChar(chr) && !Character.isAlphabetic(chr) && !Character.isDigit(chr);
                    });
        }).isPresent();
        // A null or empty prefix still produces the leading " wrong", with a space.
        return String.format("%s%srong connection state (expected=%s current=%s)", ((prefix != null) ? prefix : ""), (capitalized ? "W" : " w"), allowedStates, currentState);
    }

    public static Optional<String> convPrivonorItemTypeToProductType(InventoryResponse.Item.Type itemType) {
        // A null type yields empty. The enum name is compared case-insensitively below.
        return Optional.ofNullable(itemType).flatMap(x -> convPrivonorItemTypeToProductType(x.name()));
    }

    public static Optional<String> convPrivonorItemTypeToProductType(String privonorItemType) {
        // Only the two virtual item types map to "inapp"; any other value yields empty. A null
        // string throws NullPointerException.
        return OptionalUtils.of((privonorItemType.equalsIgnoreCase("virtual_good") || privonorItemType.equalsIgnoreCase("virtual_currency")), () -> "inapp");
    }

    public static Optional<Long> extractInvoiceIdFromResult(XPayments.Result result) {
        // A missing, empty or non-numeric invoice ID yields empty.
        return NonEmptyString.of(result.getInvoiceId()).flatMap(x -> parseLong(x.getString()));
    }

    public static Optional<Long> parseLong(String str) {
        if (TextUtils.isEmpty(str)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(str));
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    /**
     * Returns some random value in range [0, bound] where both "0" and "bound" values may be returned.
     *
     * @param bound is a number > 0
     * @return a value in range [0, bound]
     */
    public static float randomInclusive(float bound) {
        final var rnd = ThreadLocalRandom.current();
        // nextDouble(bound) excludes bound and throws unless bound > 0.
        final var v = rnd.nextDouble(bound);
        // Draws within one float ulp of bound are snapped to bound, so the upper end can actually
        // be returned.
        return (float) ((Math.abs(v - bound) <= Math.ulp(bound)) ? bound : v);
    }

    /**
     * Returns some random value in range [0, bound] where both "0" and "bound" values may be returned.
     *
     * @param bound is a number >= 0
     * @return a value in range [0, bound]
     */
    public static int randomInclusive(int bound) {
        // Widening to long keeps bound + 1 from overflowing at Integer.MAX_VALUE. A negative bound
        // gives nextLong a non-positive argument and it throws.
        return (int) ThreadLocalRandom.current().nextLong(bound + 1L);
    }
}
