// Stand-in for the Privonor inventory SDK (see XInventory).
package com.privonor.android.inventory.callback;

public interface ConsumeItemCallback {
    void onSuccess();

    void onError(Throwable throwable, String errorMessage);
}
