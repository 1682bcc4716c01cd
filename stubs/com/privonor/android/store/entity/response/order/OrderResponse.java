// Stand-in for the Privonor store SDK (see XStore): an order and its status ("new" or "paid").
package com.privonor.android.store.entity.response.order;

public final class OrderResponse {
    private final int id;
    private final String status;

    public OrderResponse(int id, String status) {
        this.id = id;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
