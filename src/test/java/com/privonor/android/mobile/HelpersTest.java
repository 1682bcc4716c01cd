/*
 * Checks the small helpers used across the module: the wording of MiscUtils error messages, item
 * type and invoice ID conversions, and bounded random numbers. It also covers the rules of the
 * Maybe and NonEmptyString value types. Each assertion pins an exact output, so any change to
 * message wording or to how an option treats null shows up here.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;

import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * A connection state seen only through its string form, which is what the message builder
     * prints as the current state.
     */
    private static final IBillingConnectionState DISCONNECTED = new IBillingConnectionState() {
        @Override
        public String toString() {
            return "DISCONNECTED";
        }
    };

    @Test
    public void wrongConnectionStateMessageCapitalizesAfterPunctuation() {
        // A prefix ending in punctuation gets "Wrong" capitalized and nothing inserted, so
        // "Billing:" and the phrase join directly.
        assertEquals("Billing:Wrong connection state (expected=CONNECTED current=DISCONNECTED)",
                MiscUtils.buildWrongConnectionStateErrorMessage("Billing:", "CONNECTED", DISCONNECTED));
        // The rule looks at the stripped prefix, so a trailing space still capitalizes.
        assertEquals("Billing: Wrong connection state (expected=CONNECTED current=DISCONNECTED)",
                MiscUtils.buildWrongConnectionStateErrorMessage("Billing: ", "CONNECTED", DISCONNECTED));
        // Without trailing punctuation the phrase starts in lowercase after a single inserted
        // space.
        assertEquals("Billing wrong connection state (expected=CONNECTED current=DISCONNECTED)",
                MiscUtils.buildWrongConnectionStateErrorMessage("Billing", "CONNECTED", DISCONNECTED));
        // A null prefix acts as an empty one and still yields the leading space.
        assertEquals(" wrong connection state (expected=CONNECTED current=DISCONNECTED)",
                MiscUtils.buildWrongConnectionStateErrorMessage(null, "CONNECTED", DISCONNECTED));
    }

    @Test
    public void conversionsOfTypesAndInvoiceIds() {
        // Both virtual currency and virtual good map to the "inapp" product type, the string form
        // matches regardless of case, and an unknown or null type gives empty.
        assertEquals(Optional.of("inapp"), MiscUtils.convPrivonorItemTypeToProductType(InventoryResponse.Item.Type.VIRTUAL_CURRENCY));
        assertEquals(Optional.of("inapp"), MiscUtils.convPrivonorItemTypeToProductType("Virtual_Good"));
        assertEquals(Optional.empty(), MiscUtils.convPrivonorItemTypeToProductType("bundle"));
        assertEquals(Optional.empty(), MiscUtils.convPrivonorItemTypeToProductType((InventoryResponse.Item.Type) null));

        // Only an invoice ID made entirely of digits parses; "12a" and null give empty rather than
        // throwing.
        assertEquals(Optional.of(123L), MiscUtils.extractInvoiceIdFromResult(new XPayments.Result("123")));
        assertEquals(Optional.empty(), MiscUtils.extractInvoiceIdFromResult(new XPayments.Result("12a")));
        assertEquals(Optional.empty(), MiscUtils.extractInvoiceIdFromResult(new XPayments.Result(null)));
    }

    @Test
    public void randomInclusiveStaysWithinBounds() {
        // With an upper bound of 0 the only possible value is 0, and the bound is inclusive for
        // both the int and float forms.
        assertEquals(0, MiscUtils.randomInclusive(0));
        for (int i = 0; i < 1000; i++) {
            final int n = MiscUtils.randomInclusive(3);
            assertTrue(n >= 0 && n <= 3);
            final float f = MiscUtils.randomInclusive(0.5f);
            assertTrue(f >= 0 && f <= 0.5f);
        }
        // A bound of Integer.MAX_VALUE must not overflow into a negative result.
        assertTrue(MiscUtils.randomInclusive(Integer.MAX_VALUE) >= 0);
    }

    @Test
    public void maybeRules() {
        // Maybe.of keeps null as a present value, which toOptional then reports as empty, while
        // ofNullable and map treat null as none.
        assertTrue(Maybe.of(null).isSome());
        assertEquals(Optional.empty(), Maybe.of(null).toOptional());
        assertTrue(Maybe.ofNullable(null).isNone());
        assertTrue(Maybe.of(1).map(x -> null).isNone());
        assertEquals(Maybe.none(), Maybe.fromOptional(Optional.empty()));
        // flatten unwraps one level, and equality and hashCode follow the held value.
        assertEquals(Maybe.of(2), Maybe.flatten(Maybe.of(Maybe.of(2))));
        assertNotEquals(Maybe.of(2), Maybe.none());
        assertEquals(Maybe.of(2).hashCode(), Maybe.of(2).hashCode());
        // zip gives none if either side is none; otherwise it combines the two values, here 1 + 2
        // = 3.
        assertTrue(Maybe.of(1).zip(Maybe.none(), (a, b) -> a).isNone());
        assertEquals(Maybe.of(3), Maybe.of(1).zip(Maybe.of(2), Integer::sum));
        // toEither on none puts the supplier's value on the left.
        assertEquals("Either.left(none)", Maybe.none().toEither(() -> "none").toString());
    }

    @Test
    public void nonEmptyStringRules() {
        // The empty string is rejected, and the form that takes an error supplier turns null into
        // a Left holding that error.
        assertFalse(NonEmptyString.of("").isPresent());
        assertEquals("Either.left(empty)", NonEmptyString.of(null, () -> Error.of("empty")).toString());
        // A char prefix joined with a null string yields the text "null" after the char.
        assertEquals("xnull", NonEmptyString.of('x', null).getString());
        // join puts the separator between the two strings.
        assertEquals("a, b", NonEmptyString.of("a").get().join(NonEmptyString.of("b").get(), ", ").getString());
    }
}
