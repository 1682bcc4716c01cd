/*
 * Runs a transparent helper activity that a caller uses as a host for its own work and that
 * reports back once when it closes. open asks the singleton RequestManager for an ID, stores a
 * Request under it and starts ProxyActivity with the ID as an intent extra; onCreate pops that
 * Request and calls onProxyActivityOpened with the new activity. The listener then receives
 * onProxyActivityClosed exactly once: with the activity result, with null when the proxy resumes
 * after being paused, or with null from onDestroy. The wrapper installed by startActivity frees
 * the ID before forwarding the close.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public final class ProxyActivity extends AppCompatActivity {
    /**
     * Pairs the intent ID with the listener that should be notified for it.
     */
    private static final class Request {
        public final int id;
        public final IListener listener;

        public Request(int id, IListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    private static final class RequestManager {
        /**
         * Sizes the ID allocator; when it yields no positive ID, startActivity throws.
         */
        private static final int MAX_NUM_ACTIVITIES = 4;
        private static final String INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID = String.format("%08X", 0xA37F3031);

        /**
         * Requests waiting for their activity to be created; each is removed when its activity
         * pops it.
         */
        private final ArrayList<Request> pendingRequests = new ArrayList<Request>();
        private final FreeIdList idAllocator = new FreeIdList(MAX_NUM_ACTIVITIES);

        private RequestManager() {

        }

        public static RequestManager getInstance() {
            return InstanceHolder.instance;
        }

        public Request popPendingRequest(Intent intent) {
            // A missing extra gives 0, which is not searched because allocated IDs are positive.
            final int id = intent.getIntExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, 0);
            if (id > 0) {
                for (int i = 0; i < pendingRequests.size(); i++) {
                    Request r = pendingRequests.get(i);
                    if (r.id == id) {
                        pendingRequests.remove(i);
                        return r;
                    }
                }
            }
            return null;
        }

        public void startActivity(Activity callerActivity, IListener listener) throws Exception {
            final int id = idAllocator.alloc();

            if (id <= 0) {
                throw new Exception("Too many pending activities (cannot allocate a new ID for proxy activity)");
            }
            Intent proxyIntent = new Intent(callerActivity, ProxyActivity.class);
            proxyIntent.putExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, id);
            proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The wrapper frees the ID before forwarding, so the ID returns to the pool even when
            // the caller passed a null listener.
            pendingRequests.add(new Request(id, new IListener() {
                public void onProxyActivityOpened(Activity activity) {
                    if (listener != null) {
                        listener.onProxyActivityOpened(activity);
                    }
                }

                public void onProxyActivityClosed(Result result) {
                    idAllocator.free(id);
                    if (listener != null) {
                        listener.onProxyActivityClosed(result);
                    }
                }
            }));
            // The request is queued before the launch so that the new activity's onCreate can find
            // it by ID.
            callerActivity.startActivity(proxyIntent);
        }

        private static final class InstanceHolder {
            public static final RequestManager instance = new RequestManager();
        }
    }

    public static final class Result {
        private final int requestCode;
        private final int code;
        private final Intent data;

        Result(int requestCode, int code, Intent data) {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public interface IListener {
        void onProxyActivityOpened(Activity activity);
        void onProxyActivityClosed(Result result);
    }

    private IListener mActiveListener = null;
    /**
     * Set by onPause, so a later onResume means the activity came back into view after something
     * else covered it.
     */
    private boolean mWasAlreadyPaused = false;
    /**
     * Guards against a second close notification from handleFinish or onDestroy.
     */
    private boolean mWasAlreadyClosed = false;

    private void handleFinish(Result result) {
        // onActivityResult, onResume and onDestroy can all try to close; only the first one
        // notifies the listener.
        if (mWasAlreadyClosed) {
            return;
        }
        mWasAlreadyClosed = true;
        mActiveListener.onProxyActivityClosed(result);
        this.finish();
    }

    public static void open(Activity callerActivity, IListener listener) throws Exception {
        RequestManager.getInstance().startActivity(callerActivity, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener receives the request code, result code and data before super runs and
        // before finish.
        handleFinish(new Result(requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setFinishOnTouchOutside(false);
        // A recreated instance has no request to serve, because its request was already popped by
        // the earlier instance, so it just finishes.
        if (savedInstanceState != null) {
            this.finish();
            return;
        }
        final Request r = RequestManager.getInstance().popPendingRequest(this.getIntent());
        // A missing or unknown ID leaves no listener, so the activity closes without notifying
        // anyone.
        if (r == null) {
            this.finish();
            return;
        }

        mWasAlreadyPaused = false;
        mWasAlreadyClosed = false;
        mActiveListener = r.listener;

        // The caller usually starts its real activity from here; its result comes back through
        // onActivityResult.
        mActiveListener.onProxyActivityOpened(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers closes that skip the other paths, for example a system finish, by sending a null
        // result.
        if (!mWasAlreadyClosed) {
            if (mActiveListener != null) {
                mWasAlreadyClosed = true;
                mActiveListener.onProxyActivityClosed(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWasAlreadyPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate does nothing because the flag is still false; Android
        // delivers onActivityResult before onResume, so a real result is reported first and this
        // null close is then ignored.
        if (mWasAlreadyPaused) {
            handleFinish(null);
        }
    }
}
