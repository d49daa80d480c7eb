package app.plugin;

import app.channel.BridgeResult;
import app.messages.BridgeCall;

/** Handles the method calls of the app's UI layer. */
public interface BridgeHandler {
    void onCall(BridgeCall call, BridgeResult result);
}
