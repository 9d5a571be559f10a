/*
 * An event to post: a type, a time and an ordered payload map that callers fill before posting. It
 * also carries one success and one error callback, which the client runs after the send. Callbacks
 * can be set outright or wrapped, so several parts of the code can chain work onto the same event.
 */
package com.lanmeno.crs.client.models;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * An event for the backend. The client runs the success or the error callback after posting it.
 */
public class VMEvent {

    private final String eventType;
    private final long eventTime;
    /**
     * Insertion order is kept, so the payload keys appear in the JSON in the order they were put.
     */
    private final Map<String, Object> eventPayload = new LinkedHashMap<>();
    private volatile Runnable onSuccess;
    private volatile Runnable onError;

    public VMEvent(String eventType, long eventTime) {
        this.eventType = eventType;
        this.eventTime = eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public long getEventTime() {
        return eventTime;
    }

    public Map<String, Object> getEventPayload() {
        return eventPayload;
    }

    public VMEvent onSuccess(Runnable callback) {
        this.onSuccess = callback;
        return this;
    }

    public VMEvent onError(Runnable callback) {
        this.onError = callback;
        return this;
    }

    /**
     * Replaces the success callback (which may be null) by what the function makes of it.
     */
    public VMEvent onSuccessAppend(Function<Runnable, Runnable> wrapper) {
        // The wrapper receives the current callback and must run it itself if that callback should
        // still run.
        this.onSuccess = wrapper.apply(onSuccess);
        return this;
    }

    public VMEvent onErrorAppend(Function<Runnable, Runnable> wrapper) {
        this.onError = wrapper.apply(onError);
        return this;
    }

    public void callOnSuccess() {
        // Read once into a local, so a callback replaced by another thread between the null check
        // and the call cannot become null.
        final Runnable callback = onSuccess;
        if (callback != null) {
            callback.run();
        }
    }

    public void callOnError() {
        final Runnable callback = onError;
        if (callback != null) {
            callback.run();
        }
    }
}
