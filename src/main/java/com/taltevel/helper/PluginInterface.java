package com.taltevel.helper;

import android.app.Activity;
import android.content.Intent;

import com.taltevel.channel.PlatformState;
import com.taltevel.helper.base.BaseInterface;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.User;

/**
 * <p>Android侧接口封装</p>
 * <p>主要控制流程
 * <li>1.初次调用 onInit (init) 进行初始化,同时调用到channel具体实现的处理,并且将init接口回调代回
 * <li>2.所有其他的接口调用均在init回调通道接口的某一个运行结果（一般为成功）
 * <li>3.运行逻辑一般为 init -> login -> pay -> logout -> login -> pay -> exit
 */
public class PluginInterface extends BaseInterface {  
    
    /*************** Android层OKSdk接口定义 ********************/
    /**
     * 请在Unity3D中调用一次OKSDKInit或者running接口进行初始化
     */
    @Override
    protected void onInit(Activity context, String params, Listener.InitListener listener) {
        // params is not passed on; only the activity and listener reach PlatformState. TALTEVELInit
        // has already read gameId from params before this runs.
        PlatformState.getInstance().init(context, listener);      
    }

    /**
     * <p>请在对应按钮中进行调用,示例:TALTEVELLogin(null);
     * <p>调用成功,即进入到登陆界面,玩家操作成功之后会有回调</br>
     */
    @Override
    public void TALTEVELLogin(Activity activity, String params, Listener.LoginListener listener) {
        PlatformState.getInstance().login(activity, params, listener);
    }
    
    /**
     * <p>注销接口,并且切换登陆</p>
     */    
    @Override
    public void TALTEVELLogout(Activity activity, String params, Listener.LogoutListener listener) {
        // params is dropped here; logout needs only the activity and listener.
        PlatformState.getInstance().logout(activity, listener);
    }

    /**
     * <p>
     * 请在对应按钮中传入合适的参数进行调用
     * </p>
     * @param productId  商品ID
     * @param productName 商品名
     */
    @Override
    public void TALTEVELPay(Activity context, String amount, String customInfo, 
            String productName, String productId, String ext, Listener.PayListener listener) {
        
        Logger.d("ext : " + ext);
        Logger.d("customInfo : " + customInfo);
        Logger.d("amount : " + amount);
        Logger.d("productName : " + productName);
        
        // productId is neither logged nor forwarded. PlatformState.pay takes ext before
        // productName, the reverse of this method's parameter order.
        PlatformState.getInstance().pay(context, amount, customInfo, ext, productName, listener);
    }

    /**
     * <p>在点击按钮时调用,如果有SDK退出框则弹出,没有则不会有任何反应</p>
     */
    @Override
    public void TALTEVELExit(Activity activity, Listener.ExitListener listener) {
        PlatformState.getInstance().exit(activity, listener);
    }

    @Override
    public void TALTEVELCreateRole(String params) {
        //TODO CreateRoleParams 回调
        Logger.d("CreateRoleParams  :" + params);
    }

    @Override
    protected void enterGame() {
        // Runs after TALTEVELEnterGame has filled the User fields from its JSON, so these lines show
        // the values just parsed.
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

    /**
     * 此处为调用通道具体方法的回调,建议注释掉
     * 由于涉及到SDK初始化的问题,部分渠道可能会要求此方法必须调用,具体根据接入方情况看
     */
    @Override
    public void onPause() {
        // super is the empty BaseInterface hook; the call to PlatformState is the only effect.
        super.onPause();
        PlatformState.getInstance().onPause();
    }

    /**
     * 此处为调用通道具体方法的回调,建议注释掉
     * 部分渠道有防沉迷记时功能,需要用到此方法
     */
    @Override
    public void onStop() {
        super.onStop();
        PlatformState.getInstance().onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PlatformState.getInstance().onNewIntent(intent);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformState.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 此处为调用通道具体方法的回调,建议注释掉
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PlatformState.getInstance().onDestroy();
    }

    @Override
    public void TALTEVELEnterBBS(Activity activity, String params) {
        // super only logs params; the channel call receives just the activity.
        super.TALTEVELEnterBBS(activity, params);
        PlatformState.getInstance().enterBBS(activity);
    }
    
    /**
     * 此处为调用通道具体方法的回调,建议注释掉
     */
    @Override
    public void onRestart() {  
        super.onRestart();
        PlatformState.getInstance().onRestart();
    }
}
