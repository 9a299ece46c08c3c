/*
 * Stand-in for the legacy ASP.NET SignalR Java client (microsoft.aspnet.signalr:signalr-client-sdk,
 * never published to Maven Central), written from this app's calls. It speaks a compact subset of
 * the legacy long-polling protocol over plain HTTP; see HubConnection for the paths.
 */
package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

/**
 * Told every message the server pushes (for a hub call: {"H":hub,"M":method,"A":[args]}).
 * Called on the connection's polling thread.
 */
public interface MessageReceivedHandler {
    void onMessageReceived(JsonElement json);
}
