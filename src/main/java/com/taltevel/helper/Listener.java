/*
 * Groups one callback interface per plug-in operation. Each has a success method and one or more
 * methods for failure or cancel; InitListener also receives account-switch results and logout.
 */
package com.taltevel.helper;

/**
 * The callbacks through which PlatformState answers the game.
 */
public class Listener {

    public interface InitListener {
        void onInitSuccess(String result);

        void onInitFailed();

        void onSwitchAccountSuccess(String result);

        void onSwitchAccountFailed(int code);

        void onLogoutSuccess();
    }

    public interface LoginListener {
        void onLoginSuccess(String result);

        void onloginFailed(int code);

        void onLoginCancel();
    }

    public interface LogoutListener {
        void onLogoutSuccess();
    }

    public interface PayListener {
        void onPaySuccess(String result);

        void onPayFailed();

        void onPayCancel();
    }

    public interface ExitListener {
        void onExitSuccess();

        void onExitCancel();
    }
}
