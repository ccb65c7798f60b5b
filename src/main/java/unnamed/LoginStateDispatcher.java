/*
 * A static hook for the game. dispatch calls the callback on the caller's thread, the main thread
 * when LoginView calls it, and does nothing while no callback is set.
 */
package unnamed;

/** Hands the player's login state to the game, which sets the callback. */
public class LoginStateDispatcher {
    public static Callback callback;

    public interface Callback {
        void onLoginState(boolean bound);
    }

    public static void dispatch(boolean bound) {
        if (callback != null) {
            callback.onLoginState(bound);
        }
    }
}
