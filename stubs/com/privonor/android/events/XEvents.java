// Stand-in for the Privonor events service, which cannot be had: the pending events, kept in
// memory and listed as JSON text; consuming an event removes it. Callbacks run at once on the
// caller's thread. addEvent (paying, see XStore.payOrder, or a test) and reset fill and clear it.
package com.privonor.android.events;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XEvents {
    public interface GetEventsCallback {
        void onSuccess(String eventsJson);

        void onError(Throwable throwable, String errorMessage);
    }

    public interface ConsumeEventCallback {
        void onSuccess();

        void onError(Throwable throwable, String errorMessage);
    }

    private static final Map<Integer, JSONObject> events = new LinkedHashMap<>();
    private static int lastId = 0;

    public static synchronized void getEvents(GetEventsCallback callback) {
        callback.onSuccess(new JSONArray(events.values()).toString());
    }

    public static synchronized void consumeEvent(int id, ConsumeEventCallback callback) {
        if (events.remove(id) == null) {
            callback.onError(new IllegalArgumentException("Unknown event"), "No pending event " + id);
            return;
        }
        callback.onSuccess();
    }

    /**
     * Adds a pending event and gives it the next ID.
     *
     * @return the ID
     */
    public static synchronized int addEvent(JSONObject event) throws JSONException {
        event.put("id", ++lastId);
        events.put(lastId, event);
        return lastId;
    }

    public static synchronized void reset() {
        events.clear();
        lastId = 0;
    }
}
