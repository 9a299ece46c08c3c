/*
 * Stand-in for the legacy ASP.NET SignalR Java client (microsoft.aspnet.signalr:signalr-client-sdk,
 * never published to Maven Central), written from this app's calls. It speaks a compact subset of
 * the legacy long-polling protocol over plain HTTP; see HubConnection for the paths.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Connection to a SignalR server over HTTP long polling. With base = url + "signalr/" and
 * common query {@code transport=longPolling&clientProtocol=1.3&connectionToken=T&connectionData=D}
 * (D = [{"name":"<hub in lower case>"}], all values URL-encoded):
 * <ul>
 * <li>start(): GET base + "negotiate?clientProtocol=1.3&connectionData=D" answers
 * {"ConnectionToken":T}; then GET base + "connect?" + query answers {"C":cursor,"M":[messages]}.</li>
 * <li>polling thread: GET base + "poll?" + query + "&messageId=cursor", answered (when a message is
 * pushed or after a while) with {"C":cursor,"M":[messages]}; each message goes to the received
 * handler.</li>
 * <li>HubProxy.invoke: POST base + "send?" + query, form body data={"H":hub,"M":method,"A":[args],"I":id};
 * an answer holding "E" is an error.</li>
 * <li>stop(): POST base + "abort?" + query.</li>
 * </ul>
 * A failed poll (I/O error or a status other than 200) drops the connection and runs the closed
 * handler.
 */
public class HubConnection {

    private static final String PROTOCOL = "1.3";
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    /** Longest time a poll may be held open by the server. */
    private static final int READ_TIMEOUT_MILLIS = 120000;
    /** Pause after a poll that brought no message, so a server that answers at once is not flooded. */
    private static final long EMPTY_POLL_PAUSE_MILLIS = 1000;

    private final String baseUrl;
    private final List<String> hubNames = new ArrayList<String>();
    private volatile String connectionToken;
    private volatile String messageId;
    private volatile boolean connected;
    private volatile boolean stopped;
    private volatile Runnable closedHandler;
    private volatile MessageReceivedHandler receivedHandler;
    private int invocationId;

    /**
     * @param url server URL; "signalr/" is appended to it
     */
    public HubConnection(String url) {
        this.baseUrl = (url.endsWith("/") ? url : url + "/") + "signalr/";
    }

    /** Creates the proxy of a hub; must be called before start. */
    public HubProxy createHubProxy(String hubName) {
        hubNames.add(hubName.toLowerCase());
        return new HubProxy(this, hubName);
    }

    /**
     * Negotiates and connects on a background thread, then starts polling. The future completes
     * when the connection is open, or with the error that stopped it.
     */
    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<Void>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject negotiation = JsonParser.parseString(request(baseUrl + "negotiate?clientProtocol="
                            + PROTOCOL + "&connectionData=" + encode(connectionData()), null)).getAsJsonObject();
                    connectionToken = negotiation.get("ConnectionToken").getAsString();
                    handleResponse(request(baseUrl + "connect?" + query(), null));
                    connected = true;
                    future.setResult(null);
                } catch (Exception e) {
                    future.triggerError(e);
                    return;
                }
                poll();
            }
        }, "SignalR-longPolling").start();
        return future;
    }

    /** Sets the task run when an open connection drops. */
    public void closed(Runnable handler) {
        this.closedHandler = handler;
    }

    /** Sets the handler told every pushed message. */
    public void received(MessageReceivedHandler handler) {
        this.receivedHandler = handler;
    }

    /** Ends polling and tells the server the connection is closed. */
    public void stop() {
        stopped = true;
        if (!connected) {
            return;
        }
        connected = false;
        final String abortUrl = baseUrl + "abort?" + query();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(abortUrl, "");
                } catch (IOException e) {
                    // The server may already be gone; the connection is closed either way.
                }
            }
        }, "SignalR-abort").start();
    }

    /**
     * Sends a hub invocation on a background thread; the future completes with the server's answer.
     */
    SignalRFuture<Void> send(final JsonObject invocation) {
        final SignalRFuture<Void> future = new SignalRFuture<Void>();
        synchronized (this) {
            invocation.addProperty("I", String.valueOf(invocationId++));
        }
        if (!connected) {
            future.triggerError(new IllegalStateException("The connection is not open"));
            return future;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = request(baseUrl + "send?" + query(), "data=" + encode(invocation.toString()));
                    JsonElement result = answer.trim().isEmpty() ? null : JsonParser.parseString(answer);
                    if (result != null && result.isJsonObject() && result.getAsJsonObject().has("E")) {
                        future.triggerError(new IOException(result.getAsJsonObject().get("E").getAsString()));
                    } else {
                        future.setResult(null);
                    }
                } catch (Exception e) {
                    future.triggerError(e);
                }
            }
        }, "SignalR-send").start();
        return future;
    }

    private void poll() {
        while (!stopped) {
            try {
                int count = handleResponse(request(baseUrl + "poll?" + query()
                        + "&messageId=" + encode(messageId == null ? "" : messageId), null));
                if (count == 0 && !stopped) {
                    Thread.sleep(EMPTY_POLL_PAUSE_MILLIS);
                }
            } catch (Exception e) {
                if (!stopped) {
                    connected = false;
                    stopped = true;
                    Runnable handler = closedHandler;
                    if (handler != null) {
                        handler.run();
                    }
                }
            }
        }
    }

    /** Reads the cursor and hands each message to the received handler; returns the message count. */
    private int handleResponse(String body) {
        if (body == null || body.trim().isEmpty()) {
            return 0;
        }
        JsonObject response = JsonParser.parseString(body).getAsJsonObject();
        if (response.has("C")) {
            messageId = response.get("C").getAsString();
        }
        if (!response.has("M") || !response.get("M").isJsonArray()) {
            return 0;
        }
        JsonArray messages = response.getAsJsonArray("M");
        MessageReceivedHandler handler = receivedHandler;
        if (handler != null) {
            for (JsonElement message : messages) {
                handler.onMessageReceived(message);
            }
        }
        return messages.size();
    }

    private String connectionData() {
        JsonArray data = new JsonArray();
        for (String hub : hubNames) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", hub);
            data.add(entry);
        }
        return data.toString();
    }

    private String query() {
        return "transport=longPolling&clientProtocol=" + PROTOCOL + "&connectionToken=" + encode(connectionToken)
                + "&connectionData=" + encode(connectionData());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET when body is null, otherwise a form POST; returns the body of a 200 answer. */
    private static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
