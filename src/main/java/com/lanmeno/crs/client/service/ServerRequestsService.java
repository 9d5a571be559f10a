/*
 * Routes requests from the backend to the listeners registered for their exact class. Client calls
 * process on its posting thread, and every matching listener runs there in turn.
 */
package com.lanmeno.crs.client.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands each request from the backend to the listeners of its class.
 */
public final class ServerRequestsService {

    /**
     * Keyed by the request's runtime class, so a listener for a superclass does not receive
     * subclass requests. Copy-on-write lists let listeners be added while a request is being
     * handed out.
     */
    private static final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    private ServerRequestsService() {
    }

    @SuppressWarnings("unchecked")
    public static <T> void addListener(Class<T> requestClass, Consumer<T> listener) {
        listeners.computeIfAbsent(requestClass, c -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    public static void process(Object request) {
        // A request whose class has no listeners is dropped without notice.
        for (Consumer<Object> listener : listeners.getOrDefault(request.getClass(), Collections.emptyList())) {
            listener.accept(request);
        }
    }
}
