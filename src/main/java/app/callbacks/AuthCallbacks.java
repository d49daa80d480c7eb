package app.callbacks;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import app.auth.AuthResponse;
import app.signin.AuthBinderStub;

/**
 * The sign-in callbacks that Play services calls through Binder. Responses arrive on a Binder
 * thread and are handed to the maker of the callbacks on the main thread.
 */
public class AuthCallbacks extends AuthBinderStub {
    public static final String DESCRIPTOR = "app.callbacks.AuthCallbacks";

    public final Handler handler = new Handler(Looper.getMainLooper());
    private final Consumer<AuthResponse> receiver;

    public AuthCallbacks(Consumer<AuthResponse> receiver) {
        this.receiver = receiver;
    }

    @Override
    public String getInterfaceDescriptor() {
        return DESCRIPTOR;
    }

    public void onAuthResponse(AuthResponse response) {
        receiver.accept(response);
    }
}
