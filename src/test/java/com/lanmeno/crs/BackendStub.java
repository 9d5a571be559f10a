/*
 * Starts a backend script as a child process and turns each line it prints into a JSON event that
 * tests can wait for. The constructor takes the first line as the backend's URL, and a daemon
 * thread then parses every later line into a list that only grows. await polls that list and
 * events filters a snapshot of it. The static predicates pick events by their payload's url and by
 * whether detailsLevel or error is present.
 */
package com.lanmeno.crs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Runs stubs/backend.py on a free port and collects the events it prints.
 */
public final class BackendStub implements AutoCloseable {
    private final Process process;
    private final String url;
    private final List<JsonNode> events = new CopyOnWriteArrayList<>();

    public BackendStub() throws IOException {
        // stderr is merged into stdout, so a line the script writes to either stream is read as an
        // event after the first.
        process = new ProcessBuilder("python3", "stubs/backend.py", "0").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first line, which must be the URL; it is null if the script exits
        // before printing one.
        url = out.readLine();
        final Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    // A line that is not JSON also ends the loop, since Jackson's parse errors are
                    // IOExceptions.
                    events.add(new ObjectMapper().readTree(line));
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public String url() {
        return url;
    }

    public JsonNode await(Predicate<JsonNode> predicate) throws InterruptedException {
        // 200 rounds of 50 ms give about ten seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            for (JsonNode event : events) {
                if (predicate.test(event)) {
                    return event.path("eventPayload");
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such event among " + events);
    }

    public List<JsonNode> events(Predicate<JsonNode> predicate) {
        return events.stream().filter(predicate).map(e -> e.path("eventPayload")).collect(Collectors.toList());
    }

    public static Predicate<JsonNode> minimal(String url) {
        return e -> url.equals(e.path("eventPayload").path("url").asText())
                && !e.path("eventPayload").has("detailsLevel") && !e.path("eventPayload").has("error");
    }

    public static Predicate<JsonNode> detailed(String url) {
        return e -> url.equals(e.path("eventPayload").path("url").asText()) && e.path("eventPayload").has("detailsLevel");
    }

    public static Predicate<JsonNode> error(String url, String error) {
        return e -> url.equals(e.path("eventPayload").path("url").asText())
                && error.equals(e.path("eventPayload").path("error").asText());
    }

    @Override
    public void close() {
        // Ending the process closes its output, which ends the reader thread's loop.
        process.destroy();
    }
}
