package app.channel;

/** How a handler answers a call; the caller of the handler hands it in. */
public interface BridgeResult {
    void success(Object result);

    void notImplemented();
}
