package app.tasks;

import app.auth.AuthResponse;
import app.callbacks.AuthCallbacks;

/** Work posted to the callbacks' handler; kind 10 hands a sign-in response to the callbacks. */
public final class CallbackTask implements Runnable {
    private final int kind;
    private final AuthCallbacks callbacks;
    private final AuthResponse response;

    public CallbackTask(int kind, AuthCallbacks callbacks, AuthResponse response) {
        this.kind = kind;
        this.callbacks = callbacks;
        this.response = response;
    }

    @Override
    public void run() {
        if (kind == 10) {
            callbacks.onAuthResponse(response);
        }
    }
}
