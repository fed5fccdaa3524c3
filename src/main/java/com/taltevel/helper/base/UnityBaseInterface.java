/*
 * An anonymous BaseInterface subclass does the shared work. Its onInit and enterGame hooks call
 * back into this object, and its listener-taking login, logout, pay and exit are left empty, so
 * only the gameObj forms declared here do anything. Every on…Finish helper sends to the Unity
 * method of the same name, with the state and result as one JSON argument.
 */
package com.taltevel.helper.base;

import android.app.Activity;

import com.taltevel.helper.Listener;
import com.taltevel.helper.utils.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>BaseInterface的Unity3D版本: 接口以Unity对象名(gameObj)代替Listener,
 * 结果通过UnityPlayer.UnitySendMessage回传<p>
 * init与enterGame沿用BaseInterface的流程, 在UnityPlayer.currentActivity上运行
 */
public abstract class UnityBaseInterface {

    public enum State {
        SUCCESS, FAILED, CANCEL
    }

    /** the Unity object that TALTEVELInit answers */
    private String mInitGameObj;

    /** runs BaseInterface's init and enterGame steps for this Unity interface */
    private final BaseInterface mBase = new BaseInterface() {
        @Override
        protected void onInit(Activity context, String params, Listener.InitListener listener) {
            // The listener the base passes is dropped. The subclass's onInit gets the object name
            // that TALTEVELInit stored just before.
            UnityBaseInterface.this.onInit(mInitGameObj, params);
        }

        @Override
        protected void enterGame() {
            UnityBaseInterface.this.enterGame();
        }

        // the Unity side has its own forms of these
        @Override
        public void TALTEVELExit(Activity activity, Listener.ExitListener listener) {}

        @Override
        public void TALTEVELLogin(Activity activity, String params, Listener.LoginListener loginListener) {}

        @Override
        public void TALTEVELLogout(Activity activity, String params, Listener.LogoutListener listener) {}

        @Override
        public void TALTEVELPay(Activity context, String amount, String customInfo, String productName,
                String productId, String ext, Listener.PayListener listener) {}
    };

    /*******************OKSdk接口定义 ********************/

    public abstract void onInit(String gameObj, String params);

    public abstract void TALTEVELLogin(String gameObj, String params);

    public abstract void TALTEVELLogout(String gameObj, String params);

    public abstract void TALTEVELPay(String gameObj, String amount, String customInfo,
            String productName, String productId, String ext);

    public abstract void TALTEVELExit(String gameObj);

    /**
     * Log mode, gameId, activation check and crash handler as in BaseInterface, then onInit.
     */
    public final void TALTEVELInit(String gameObj, String params) {
        // Must be stored before mBase.TALTEVELInit, since the base's onInit hook reads it during
        // that call.
        mInitGameObj = gameObj;
        mBase.TALTEVELInit(UnityPlayer.currentActivity, params, null);
    }

    /**
     * The role fields into User as in BaseInterface, then enterGame.
     */
    public final void TALTEVELEnterGame(String params) {
        mBase.TALTEVELEnterGame(params);
    }

    /**
     * Hook the base calls from TALTEVELEnterGame; it does nothing unless a subclass overrides it.
     */
    protected void enterGame() {}

    public void TALTEVELCreateRole(String params) {
        // Only logs; neither this nor TALTEVELEnterBBS sends anything to Unity.
        Logger.d("call createRole method -> params: " + params);
    }

    public void TALTEVELEnterBBS(String params) {
        Logger.d("call enterBBS method -> params: " + params);
    }

    /******************* 回调Unity3D ********************/

    protected void onInitFinish(State state, String gameObj, Object result) {
        sendMessage(gameObj, "onInitFinish", state, result);
    }

    protected void onLoginFinish(State state, String gameObj, Object result) {
        sendMessage(gameObj, "onLoginFinish", state, result);
    }

    protected void onLogoutFinish(State state, String gameObj, Object result) {
        sendMessage(gameObj, "onLogoutFinish", state, result);
    }

    protected void onPayFinish(State state, String gameObj, Object result) {
        sendMessage(gameObj, "onPayFinish", state, result);
    }

    protected void onExitFinish(State state, String gameObj, Object result) {
        sendMessage(gameObj, "onExitFinish", state, result);
    }

    protected void onSwitchAccountFinish(State state, String gameObj, Object result) {
        sendMessage(gameObj, "onSwitchAccountFinish", state, result);
    }

    /**
     * The message is {"state":"SUCCESS|FAILED|CANCEL","result":<result text or code>}.
     */
    private void sendMessage(String gameObj, String method, State state, Object result) {
        JSONObject message = new JSONObject();
        try {
            message.put("state", state.name());
            // A null result removes the key, so onPayFinish(State.CANCEL, obj, null) sends
            // {"state":"CANCEL"}. If a put throws, the message is still sent with the fields set
            // before the failure.
            message.put("result", result);
        } catch (JSONException e) {
            Logger.e(method + ": " + e);
        }
        UnityPlayer.UnitySendMessage(gameObj, method, message.toString());
    }
}
