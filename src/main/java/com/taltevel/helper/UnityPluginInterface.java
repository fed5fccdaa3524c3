/*
 * Bridges Unity calls to the channel layer. Each entry point hands UnityPlayer.currentActivity to
 * PlatformState along with an anonymous listener. Each listener callback chooses a State (SUCCESS,
 * FAILED or CANCEL) and passes it to an onXxxFinish helper inherited from UnityBaseInterface.
 * Along with the State it passes the gameObj name captured from the call and either a result
 * string or an int error code. The init listener also receives account-switch and logout callbacks
 * besides the init outcome.
 */
package com.taltevel.helper;

import com.taltevel.channel.PlatformState;
import com.taltevel.helper.base.UnityBaseInterface;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.User;
import com.unity3d.player.UnityPlayer;

/**
 * <p>Unity3D侧接口封装,接口定义详见注释<br></p>
 * <p>注意事项
 * <li>1.初次调用init进行初始化,同时调用到channel具体实现的处理,并且将init接口回调代回
 * <li>2.所有其他的接口调用均在init回调通道接口的某一个运行结果（一般为成功）
 * <li>3.运行逻辑一般为 init -> login -> pay -> logout -> login -> pay -> exit
 */
public class UnityPluginInterface extends UnityBaseInterface{  
    
    /**
     * <p>请在Unity3D中调用一次OKSDKInit或者running接口进行初始化<br>
     * 例如:TALTEVELInit(null);(请先调用静态方法,再用对象调用相关接口)</p>
     */
    @Override
    public void onInit(final String gameObj, String params) {

        // params is not forwarded; PlatformState.init receives only the current Unity activity and
        // this listener.
        PlatformState.getInstance().init(UnityPlayer.currentActivity, new Listener.InitListener() {          
            
            // A successful switch carries a result string and a failed one an int code. Both go
            // through onSwitchAccountFinish with the gameObj captured when init was called.
            @Override
            public void onSwitchAccountSuccess(String result) {
                onSwitchAccountFinish(State.SUCCESS, gameObj, result);
            }
            
            @Override
            public void onSwitchAccountFailed(int code) {
                onSwitchAccountFinish(State.FAILED, gameObj, code);
            }
            
            @Override
            public void onLogoutSuccess() {
                // A logout started on the SDK side is reported like TALTEVELLogout's success, with an
                // empty result.
                onLogoutFinish(State.SUCCESS, gameObj, "");
            }

            @Override
            public void onInitSuccess(String result) {
                onInitFinish(State.SUCCESS, gameObj, result);
            }
            
            @Override
            public void onInitFailed() {
                // The channel gives no detail on init failure, so Unity gets FAILED with an empty
                // result.
                onInitFinish(State.FAILED, gameObj, "");
            }
        });
    }
    
    @Override
    public void TALTEVELLogin(final String gameObj, String params) {
        // params goes on to the channel login. Failure maps to FAILED with an int code, success to
        // SUCCESS with the result, and cancel to CANCEL with an empty string.
        PlatformState.getInstance().login(UnityPlayer.currentActivity, params, new Listener.LoginListener() {
            
            @Override
            public void onloginFailed(int code) {
                onLoginFinish(State.FAILED, gameObj, code);
            }
            
            @Override
            public void onLoginSuccess(String result) {
                onLoginFinish(State.SUCCESS, gameObj, result);
            }
            
            @Override
            public void onLoginCancel() {
                onLoginFinish(State.CANCEL, gameObj, "");
            }
        });
    }
    
    @Override
    public void TALTEVELLogout(final String gameObj, String params) {
        // params is dropped here. The listener has only a success callback, so this call never
        // reports a failure to Unity.
        PlatformState.getInstance().logout(UnityPlayer.currentActivity, new Listener.LogoutListener() {          

            @Override
            public void onLogoutSuccess() {
                onLogoutFinish(State.SUCCESS, gameObj, "");                
            }
        });
    }
    
    @Override
    public void TALTEVELPay(final String gameObj, String amount, String coustomInfo, 
            String productName, String productId, String ext) {

        Logger.d("amount : " + amount);
        Logger.d("customInfo : " + coustomInfo);
        Logger.d("amount : " + amount);
        Logger.d("productName : " + productName);

        // PlatformState.pay takes amount, coustomInfo, ext and productName in that order, which
        // differs from this method's parameter order; productId is not passed on.
        PlatformState.getInstance().pay(UnityPlayer.currentActivity, amount, coustomInfo, ext, productName, new Listener.PayListener() {
            
            @Override
            public void onPaySuccess(String result) {
                onPayFinish(State.SUCCESS, gameObj, result);
            }
            
            @Override
            public void onPayFailed() {
                // Failure and cancel both send an empty result, so Unity can tell them apart only
                // by State.
                onPayFinish(State.FAILED, gameObj, "");
            }
            
            @Override
            public void onPayCancel() {
                onPayFinish(State.CANCEL, gameObj, "");
            }
        });
    }
    
    @Override
    public void TALTEVELExit(final String gameObj) {
        // Exit reports only SUCCESS or CANCEL, each with an empty result.
        PlatformState.getInstance().exit(UnityPlayer.currentActivity, new Listener.ExitListener() {
            
            @Override
            public void onExitSuccess() {
                onExitFinish(State.SUCCESS, gameObj, "");
            }
            
            @Override
            public void onExitCancel() {
                onExitFinish(State.CANCEL, gameObj, "");
            }
        });
    }
    
    /**
     * 论坛
     */
    @Override
    public void TALTEVELEnterBBS(String params) {
        super.TALTEVELEnterBBS(params);
        // The channel's enterBBS receives only the activity; params reaches only the superclass
        // call.
        PlatformState.getInstance().enterBBS(UnityPlayer.currentActivity);
    }

    /**
     * Only logs params; no channel call is made and no Unity callback follows.
     */
    @Override
    public void TALTEVELCreateRole(String params) {
        //TODO CreateRoleParams 回调
        Logger.d("CreateRoleParams  :" + params);
    }

    @Override
    protected void enterGame() {
        // Runs after TALTEVELEnterGame has filled the User fields, so these lines show the values
        // just parsed.
        Logger.d("userId : " + User.userId);
        Logger.d("serverId : " + User.serverId);
        Logger.d("roleId : " + User.roleId);
        Logger.d("roleName : " + User.roleName);
        Logger.d("roleLevel : " + User.roleLevel);
        Logger.d("roleVip : " + User.roleVip);
        Logger.d("roleUnion : " + User.roleUnion);
        Logger.d("roleBalance : " + User.roleBalance);
        // TODO EnterGame 回调
    }
}
