/*
 * Exercises AsyncPipeline and CountdownRunnable. A pipeline chained with first, step and next runs
 * only when start is called. Each test records side effects in a local list, so the assertions
 * check both which callbacks ran and in what order.
 */
package com.lanmeno.crs.client.rework.jars.utils.async;

import com.lanmeno.crs.client.rework.jars.CountdownRunnable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AsyncPipelineTest {

    @Test
    void aFailingStageCancelsOutwardAndRunsTheFinalizers() {
        final List<String> log = new ArrayList<>();
        // The first step installs an error handler and a finalizer on the handle. The next stage
        // throws, so the expected order is the handler with "boom", then the finalizer with the
        // object "jar", while the later step never runs.
        AsyncPipeline.first(() -> "jar")
                .step(h -> {
                    h.errorHandler = e -> log.add("error:" + e.getMessage());
                    h.finalizer = () -> log.add("finalized:" + h.getObject());
                })
                .next(p -> h -> {
                    throw new IllegalStateException("boom");
                })
                .step(h -> log.add("not reached"))
                .start();
        assertEquals(Arrays.asList("error:boom", "finalized:jar"), log);
    }

    @Test
    void aNullObjectEndsThePipeline() {
        final List<String> log = new ArrayList<>();
        // notNull is expected to stop the chain when the object is null, yet the finalizer set by
        // the earlier step still runs.
        AsyncPipeline.<String>first(() -> null)
                .step(h -> h.finalizer = () -> log.add("finalized"))
                .next(AsyncPipeline::notNull)
                .step(h -> log.add("not reached"))
                .start();
        assertEquals(Collections.singletonList("finalized"), log);
    }

    @Test
    void countdownRunsOnSuccessAtZeroAndOnErrorOnEveryCallAfterCancel() {
        final List<String> log = new ArrayList<>();
        // With a count of 2, the call with "a" only decrements. The call with "b" reaches zero and
        // runs the success callback with "b". The call with "c" adds nothing.
        final CountdownRunnable<String, RuntimeException, RuntimeException> countdown =
                new CountdownRunnable<>(2, c -> log.add("success:" + c), (c, e) -> log.add("error:" + c));
        countdown.runOrDecrement("a");
        countdown.runOrDecrement("b");
        countdown.runOrDecrement("c");
        assertEquals(Collections.singletonList("success:b"), log);

        log.clear();
        final CountdownRunnable<String, RuntimeException, RuntimeException> cancelled =
                new CountdownRunnable<>(2, c -> log.add("success:" + c), (c, e) -> log.add("error:" + c + ":" + e.getMessage()));
        // After cancel, the error callback runs for the cancelling call and again for every later
        // call, each time with the stored "stop" exception.
        cancelled.cancel("a", new RuntimeException("stop"));
        cancelled.runOrDecrement("b");
        cancelled.runOrDecrement("c");
        assertEquals(Arrays.asList("error:a:stop", "error:b:stop", "error:c:stop"), log);
    }
}
