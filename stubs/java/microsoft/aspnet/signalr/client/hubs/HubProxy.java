/*
 * Stand-in for the legacy ASP.NET SignalR Java client (microsoft.aspnet.signalr:signalr-client-sdk,
 * never published to Maven Central), written from this app's calls. It speaks a compact subset of
 * the legacy long-polling protocol over plain HTTP; see HubConnection for the paths.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Proxy of one server hub: invokes its methods through the connection.
 */
public class HubProxy {

    private final HubConnection connection;
    private final String hubName;
    private final Gson gson = new Gson();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    /**
     * Invokes a hub method with the given arguments (serialised with Gson).
     */
    public SignalRFuture<Void> invoke(String method, Object... args) {
        JsonObject invocation = new JsonObject();
        invocation.addProperty("H", hubName);
        invocation.addProperty("M", method);
        invocation.add("A", gson.toJsonTree(args == null ? new Object[0] : args));
        return connection.send(invocation);
    }
}
