/*
 * Polls the events service while at least one named query profile is applied, posting the poll
 * task on a main-looper Handler after the smallest interval among the profiles. Each poll fetches
 * the pending events and then, on the main thread, offers each event to the listeners in order
 * until one answers. It then schedules the next poll. Profiles are keyed by name, so applying a
 * name again replaces its interval.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

import com.privonor.android.events.XEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the events of the events service. While a query profile is applied it polls the service,
 * at the shortest interval of those applied, and hands each new event to the listeners on the
 * main thread. Polling stops when no profile is applied.
 */
final class PrivonorEventManager {
    enum ListenerResult {
        /**
         * The event is consumed on the service.
         */
        CONSUME,
        /**
         * The event is not handed to the listeners again.
         */
        HANDLED
    }

    interface IListener {
        /**
         * @return the listener's answer, or empty to leave the event for the next listener and
         *     the next poll
         */
        Optional<ListenerResult> onEvent(PrivonorEvent event);
    }

    static final class QueryProfile {
        final long pollIntervalMillis;

        QueryProfile(long pollIntervalMillis) {
            this.pollIntervalMillis = pollIntervalMillis;
        }
    }

    static final class QueryProfileArgs {
        final String name;
        final QueryProfile profile;

        QueryProfileArgs(String name, QueryProfile profile) {
            this.name = name;
            this.profile = profile;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks in schedulePoll can cancel the
     * pending post before a new one is queued.
     */
    private final Runnable pollTask = this::poll;
    /**
     * Copy-on-write, so a listener added from another thread does not disturb a dispatch loop that
     * is already iterating.
     */
    private final List<IListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this object's lock through the synchronized methods.
     */
    private final Map<String, QueryProfile> appliedProfiles = new HashMap<>();

    /**
     * IDs of listed events that a listener has handled. Used on the main thread only.
     */
    private final Set<Integer> handledIds = new HashSet<>();

    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    /**
     * Applying a profile restarts the timer, so the first poll comes a full interval after this
     * call.
     */
    public synchronized void applyQueryProfile(QueryProfileArgs args) {
        appliedProfiles.put(args.name, args.profile);
        schedulePoll();
    }

    public synchronized void purgeQueryProfile(QueryProfileArgs args) {
        appliedProfiles.remove(args.name);
        schedulePoll();
    }

    private synchronized void schedulePoll() {
        handler.removeCallbacks(pollTask);
        // At most one post stays queued. For intervals of 5000 and 1000 ms, one post at 1000 ms is
        // made; with no profiles nothing is posted and polling stops.
        appliedProfiles.values().stream()
                .mapToLong(profile -> profile.pollIntervalMillis)
                .min()
                .ifPresent(interval -> handler.postDelayed(pollTask, interval));
    }

    private void poll() {
        // getEvents completes on whatever thread the service callback uses, so dispatch and the
        // next scheduling are moved to the main thread, where handledIds is used.
        getEvents().thenAccept(result -> MainThreadScheduler.schedule(() -> {
            // A failed fetch is logged and treated as no events. The empty list then clears
            // handledIds through retainAll, and polling continues.
            dispatch(result.getRightOr(error -> {
                Logger.errorD(error);
                return Collections.emptyList();
            }));
            schedulePoll();
        }));
    }

    private void dispatch(List<PrivonorEvent> events) {
        final Set<Integer> listedIds = new HashSet<>();
        for (PrivonorEvent event : events) {
            listedIds.add(event.getId());
            // An event that a listener marked HANDLED is skipped on later polls for as long as the
            // service still lists it.
            if (handledIds.contains(event.getId())) {
                continue;
            }
            for (IListener listener : listeners) {
                final Optional<ListenerResult> answer = listener.onEvent(event);
                if (answer.isPresent()) {
                    // A CONSUME answer is not recorded in handledIds. If consuming fails and the
                    // next list still holds the event, the listeners see it again.
                    if (answer.get() == ListenerResult.CONSUME) {
                        consumeEvent(event.getId()).thenAccept(consumed -> consumed.mapLeft(error -> {
                            Logger.errorD(error);
                            return error;
                        }));
                    } else {
                        handledIds.add(event.getId());
                    }
                    // The first listener that answers ends the offer, and later listeners never
                    // see that event.
                    break;
                }
            }
        }
        // IDs no longer listed are dropped. For example, handled {3, 7} and listed {7, 9} leave
        // {7}.
        handledIds.retainAll(listedIds);
    }

    /**
     * Lists the events that are pending on the service.
     */
    public CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents() {
        final CompletableFuture<Either<Error, List<PrivonorEvent>>> future = new CompletableFuture<>();
        XEvents.getEvents(new XEvents.GetEventsCallback() {
            @Override
            public void onSuccess(String eventsJson) {
                try {
                    // Any JSONException, including one from a non-object element, turns the whole
                    // result into a left carrying the raw text.
                    final JSONArray array = new JSONArray(eventsJson);
                    final List<PrivonorEvent> events = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        events.add(PrivonorEvent.fromJson(array.getJSONObject(i)));
                    }
                    FutureUtils.completeAsRight(future, events);
                } catch (JSONException ex) {
                    FutureUtils.completeAsLeft(future, Error.of(ex, "Failed to read the events: %s", eventsJson));
                }
            }

            @Override
            public void onError(Throwable throwable, String errorMessage) {
                FutureUtils.completeAsLeft(future, Error.of(throwable, "Failed to fetch the events\n  %s", errorMessage));
            }
        });
        return future;
    }

    public CompletableFuture<Either<Error, Integer>> consumeEvent(int id) {
        final CompletableFuture<Either<Error, Integer>> future = new CompletableFuture<>();
        XEvents.consumeEvent(id, new XEvents.ConsumeEventCallback() {
            @Override
            public void onSuccess() {
                FutureUtils.completeAsRight(future, id);
            }

            @Override
            public void onError(Throwable throwable, String errorMessage) {
                FutureUtils.completeAsLeft(future, Error.of(throwable, "Failed to consume an event (id=%d)\n  %s", id, errorMessage));
            }
        });
        return future;
    }
}
