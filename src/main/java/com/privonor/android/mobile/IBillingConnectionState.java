package com.privonor.android.mobile;

/**
 * A state of the billing connection, printed by name in error messages.
 */
interface IBillingConnectionState {
}
