package app.messages;

import java.util.Map;

/** One method call from the app's UI layer: the method's name and its named arguments. */
public final class BridgeCall {
    public final String method;
    private final Map<String, ?> arguments;

    public BridgeCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when absent. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
