/*
 * Sends each event to the backend as a JSON POST to the /events path and reads the answer as a
 * list of requests. post wraps send: a failed send runs the event's error callback. A successful
 * send runs the success callback, then hands each recognized request to ServerRequestsService,
 * whose listeners run on the posting thread. Errors in either half are logged, not thrown.
 */
package com.lanmeno.crs.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.rework.jars.VmJarInfoRequestSupport.VmJarInfoRequest;
import com.lanmeno.crs.client.service.ServerRequestsService;
import com.lanmeno.crs.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts events to the backend and hands the backend's requests in its answers to
 * ServerRequestsService.
 */
public class Client {

    private static final Logger logger = Logger.getLogger(Client.class);

    private final String apiUrl;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Pretty printing only changes the layout of the sent text, not its content.
     */
    private final ObjectWriter writer = Tweaks.PRETTY_PRINT_JSON ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer();

    public Client(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Runs the event's success callback on status 200, its error callback otherwise; never throws.
     */
    public void post(VMEvent event) {
        final String answer;
        try {
            answer = send(event);
        } catch (Exception e) {
            logger.warning("failed to post %s event: %s", event.getEventType(), e);
            event.callOnError();
            return;
        }
        try {
            // The success callback runs before the answer is parsed, so an unreadable answer is
            // logged but the callback has already run.
            event.callOnSuccess();
            // Each element of the answer is one request; only the type VmJarInfoRequest is handled
            // and other types are skipped. A missing or unknown detailsLevel makes valueOf throw,
            // which ends the loop and skips the remaining requests of this answer.
            for (JsonNode request : mapper.readTree(answer)) {
                if ("VmJarInfoRequest".equals(request.path("type").asText())) {
                    ServerRequestsService.process(new VmJarInfoRequest(
                            request.path("centralDirectoryHash").asText(null),
                            request.path("jarName").asText(null),
                            VmJarInfoRequest.DetailsLevel.valueOf(request.path("detailsLevel").asText())));
                }
            }
        } catch (Exception e) {
            logger.warning("failed to handle the answer to %s event: %s", event.getEventType(), e);
        }
    }

    private String send(VMEvent event) throws IOException {
        // A LinkedHashMap keeps the keys in this order in the JSON.
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("eventType", event.getEventType());
        body.put("eventTime", event.getEventTime());
        body.put("eventPayload", event.getEventPayload());
        final String json = writer.writeValueAsString(body);
        if (Tweaks.DEBUG_REQUEST_ANY_JSON) {
            logger.warning("sent: %s", json);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "/events").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        final int status = connection.getResponseCode();
        // Any status but 200, for example 204 or 500, counts as a failure and sends post to the
        // error callback.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("backend answered " + status);
        }
        final String received;
        try (InputStream in = connection.getInputStream()) {
            received = new String(Utils.readAllBytes(in), StandardCharsets.UTF_8);
        }
        if (Tweaks.DEBUG_REQUEST_ANY_JSON) {
            logger.warning("received: %s", received);
        }
        return received;
    }
}
