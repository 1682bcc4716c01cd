/*
 * Tests how a Purchase is built for the store, how signatures are generated, and how the purchase
 * JSON is parsed for state and product IDs. parse reaches the private constructor that takes JSON
 * and a signature by reflection, so raw JSON can be fed in directly.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static Purchase parse(String json) throws Exception {
        final Constructor<Purchase> ctor = Purchase.class.getDeclaredConstructor(String.class, String.class);
        ctor.setAccessible(true);
        // The signature text is not examined by these tests.
        return ctor.newInstance(json, "signature");
    }

    @Test
    public void createForPrivonorReadsBack() {
        final NonEmptyString sku = NonEmptyString.of("gem").get();
        // Traced arguments: SKU gem, quantity 3, invoice ID 11, order ID 22, account ID "account"
        // and event ID 5; the invoice ID reads back as the order ID and the order ID as the
        // original order ID.
        final Purchase purchase = Purchase.createForPrivonor(sku, 3, Purchase.generateSignature(11, 22), 11L, 22L,
                null, null, "account", null, null, 5).getRightOr(error -> null);

        assertEquals("11", purchase.getOrderId());
        assertEquals("22", purchase.getOriginalOrderId());
        assertEquals(3, purchase.getQuantity());
        assertEquals(List.of("gem"), purchase.getProducts());
        // The purchase token is the deflated form of the decoded token built from the same SKU,
        // IDs and quantity.
        assertEquals(DecodedPurchaseToken.forPrivonor(sku, 11L, 22L, 3).deflate().getRightOr(error -> null), purchase.getPurchaseToken());
        assertEquals(5, (int) purchase.getPurchaseEventId().get());
        assertEquals("account", purchase.getAccountIdentifiers().getObfuscatedAccountId());
        // Only the account ID was given, so the profile ID is null.
        assertNull(purchase.getAccountIdentifiers().getObfuscatedProfileId());

        // A quantity below 1 is left out and reads as 1; with no IDs there are no identifiers.
        final Purchase bare = Purchase.createForPrivonor(sku, 0, Purchase.generateSignature(1, 2), null, null,
                null, null, null, null, null, null).getRightOr(error -> null);
        assertEquals(1, bare.getQuantity());
        assertNull(bare.getOrderId());
        assertNull(bare.getAccountIdentifiers());
    }

    @Test
    public void signaturesFollowTheirSeeds() {
        // Equal seeds give equal signatures, and swapping the seeds changes the result.
        assertEquals(Purchase.generateSignature(12, 34), Purchase.generateSignature(12, 34));
        assertNotEquals(Purchase.generateSignature(12, 34), Purchase.generateSignature(34, 12));
    }

    @Test
    public void purchaseStateAndProductsFollowTheJson() throws Exception {
        // A purchaseState of 4 means pending, while 0 or a missing field means purchased.
        assertEquals(Purchase.PurchaseState.PENDING, parse("{\"purchaseState\":4}").getPurchaseState());
        assertEquals(Purchase.PurchaseState.PURCHASED, parse("{\"purchaseState\":0}").getPurchaseState());
        assertEquals(Purchase.PurchaseState.PURCHASED, parse("{}").getPurchaseState());
        // A productIds array wins over productId, and its non-string elements are read as strings.
        assertEquals(List.of("a", "2"), parse("{\"productIds\":[\"a\",2],\"productId\":\"b\"}").getProducts());
        assertEquals(List.of("b"), parse("{\"productId\":\"b\"}").getProducts());
    }
}
