/*
 * Base class for the Android-side plugin. Subclasses implement the channel calls (login, logout,
 * pay, exit, onInit) and may override the lifecycle hooks, which are empty here. TALTEVELInit and
 * TALTEVELEnterGame are final: they parse JSON params into the static User fields, then hand off
 * to onInit or enterGame. During init, check gets a report from Utils.check, adds gameid to it and
 * POSTs it to mCheckUrl. On HTTP 200 it writes lk-check-config, and while that file exists no
 * report is sent.
 */
package com.taltevel.helper.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taltevel.helper.Listener;
import com.taltevel.helper.common.Utils;
import com.taltevel.helper.exception.CrashHandler;
import com.taltevel.helper.utils.Helper;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.Result;
import com.taltevel.helper.utils.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Android侧与Unity3D侧接口的基类<p>
 * <p>主要定义了 init、login、logout、pay、exit 与BBS接口,其他接口可实现</p>
 */
public abstract class BaseInterface {

    /**
     * Per instance. A second TALTEVELInit on the same object skips CrashHandler setup.
     */
    private boolean mCrashHandlerInit = false;
    /**
     * Static, so every instance posts the activation report to this same endpoint.
     */
    private static String mCheckUrl = "http://activation.example/tempSdkApi/activation.php";
    
    /*******************OKSdk接口定义 ********************/  

    public abstract void TALTEVELExit(Activity activity, Listener.ExitListener listener);
    
    /**
     * Results of these abstract calls come back through the listeners, not through return values.
     */
    public abstract void TALTEVELLogin(Activity activity, String params, Listener.LoginListener loginListener);

    public abstract void TALTEVELLogout(Activity activity, String params, Listener.LogoutListener listener);

    public abstract void TALTEVELPay(Activity context, String amount, String customInfo, 
            String productName, String productId, String ext, Listener.PayListener listener);
    
    /**
     * The last step of TALTEVELInit; it receives the full params string unparsed, along with the
     * same activity and listener.
     */
    protected abstract void onInit(Activity context, String params, Listener.InitListener listener);
    
    /**
     * Empty bodies let subclasses override only the hooks their channel needs.
     */
    public void onRestart(){}
    public void onStart(){}
    public void onResume(){}
    public void onPause(){}
    public void onStop(){}
    public void onNewIntent(Intent intent){};
    public void onActivityResult(int requestCode, int resultCode, Intent data){};
    public void onDestroy(){}
    
    /**
     * Order is log mode, gameId parse, activation check, crash handler, then the subclass onInit.
     * A null activity skips log-mode and crash-handler setup. gameId stays "" when params is not
     * JSON, and optString also gives "" when the key is absent.
     */
    public final void TALTEVELInit(Activity activity, String params, Listener.InitListener listener) {   
        if (null != activity) {
            //初始化Log模式
            Logger.setLogMode(isPrintLog(activity));
        }
        
        Logger.d("call init method -> params: " + params + "  listener: " + listener);
        
        String gameId = "";
        
        try {
            // Non-JSON params such as "abc" throw here. The toast is shown, User.gameId keeps its
            // previous value, and the local gameId stays "" for check and the crash handler.
            JSONObject json = new JSONObject(params);
            gameId = json.optString("gameId");
            User.gameId = gameId;
        } catch (JSONException e) {
            Logger.w("JSONException: not find gameId !");
            Helper.showToast(activity, "没有传入gameId， 请传入JSON格式的gameId参数");
        }
        
        // Runs even when activity is null; check then does nothing because of its own context
        // test.
        check(activity, gameId);

        if (!mCrashHandlerInit && null != activity) {
            // Uses the application context and the gameId parsed above, which is "" when params
            // did not parse or had no gameId key.
            CrashHandler.getInstance().init(activity.getApplicationContext(), gameId, String.valueOf(Result.Init.versionCode));
            mCrashHandlerInit = true;
        }
        //在各渠道具体实现SDK初始化
        onInit(activity, params, listener);
    }
    
    public void TALTEVELCreateRole(String params) {
        Logger.d("call createRole method -> params: " + params);
    }
    
    /**
     * <p>请在对应按钮玩家进入游戏时调用</p>
     * 例如:TALTEVELEnterGame(params);
     */
    public final void TALTEVELEnterGame(String params) {
        Logger.d("call enterGame method -> params: " + params);

        try {
            // Only this constructor can throw, because optString and optInt do not. On non-JSON
            // params no User field changes, and enterGame below still runs with the previous
            // values. Absent keys give "", or 0 for vipLevel. The userName key is stored into
            // User.userId.
            JSONObject json = new JSONObject(params);
            //用戶账号
            User.userId = json.optString("userName");
            //區服ID
            User.serverId = json.optString("serverId");
            //角色ID
            User.roleId = json.optString("roleId");
            //用戶名稱
            User.roleName = json.optString("roleName");
            //用戶等級
            User.roleLevel = json.optString("roleLevel");
            //VIP等级
            User.roleVip = json.optInt("vipLevel");
            //區服名稱
            User.serverName = json.optString("serverName");
            //用戶所屬工會
            User.roleUnion = json.optString("roleUnion");
            //用戶账户剩餘金額
            User.roleBalance = json.optString("roleBalance");
        } catch (JSONException e) {
            Logger.e("enterGame Exception !");
            e.printStackTrace();
        }      
        
        enterGame();
    }

    /**
     * <p>enterGame回调接口</p>
     */
    protected void enterGame(){}
    
    public void TALTEVELUserCenter(Activity activity, String params) {
        Logger.d("call userCenter method -> params: " + params);
    }

    public void TALTEVELEnterBBS(Activity activity, String params) {
        Logger.d("call enterBBS method -> params: " + params);
    }
    
    public void TALTEVELInviteFriend(String params) {
        Logger.d("call inviteFriend method -> params: " + params);
    }

    //id
    public final String getDeviceId(Activity activity) {        
        return Utils.id(activity);
    }
    
    /**
     * Defaults to printing. A missing file, a missing isPrint key or any value other than exactly
     * "false" gives true; for example, isPrint=False gives true.
     */
    public boolean isPrintLog(Context context){
        String printLog = "";
        try (InputStream inputStream = context.getAssets().open("ok_config.cfg")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            printLog = properties.getProperty("isPrint");
        } catch (IOException e) {
            Logger.w("ok_config.cfg is not exist or not config isPrint, defult is true !");
            e.printStackTrace();
        }  
        
        return !"false".equals(printLog);
    }
    
    public final void check(final Context context, final String gameId) {
        // Never assigned in this method, so the log line and Utils.check both receive null.
        String channel = null;       
        if (context != null) {
            // This marker file in app-private storage records a successful upload. While it is
            // absent, every call with a context asks for a new report.
            File checkConfigFile = context.getFileStreamPath("lk-check-config");
            if (!checkConfigFile.exists()) {

                        Logger.d(channel + ":" + context);
                        // The upload runs inside this callback, so it runs on whatever thread
                        // Utils.check calls onFinish from.
                        Utils.check(context, -1161903906, channel, new Utils.CheckListener() {
                            @Override
                            public void onFinish(String text) {
                                // A null text sends nothing and leaves the marker absent, so the
                                // next init tries again.
                                if (text == null) {
                                    return;
                                }
                                try {
                                    // If the text is not a JSON object, gameid is not added and
                                    // the text is posted as received.
                                    JSONObject jsonObject = new JSONObject(
                                            text);
                                    jsonObject.put("gameid", gameId);
                                    text = jsonObject.toString();
                                } catch (Exception e1) {
                                    Logger.d("Check():json object error!");
                                }

                                HttpURLConnection con = null;
                                try {
                                    URL checkUrl = new URL(mCheckUrl);
                                    con = (HttpURLConnection) checkUrl
                                            .openConnection();
                                    con.setDoOutput(true);
                                    con.setDoInput(true);
                                    con.setUseCaches(false);
                                    con.setRequestMethod("POST");
                                    // Content-length comes from the UTF-8 byte count, not the
                                    // character count: "游戏" is 2 characters but 6 bytes.
                                    byte[] requestStringBytes = text
                                            .getBytes("UTF-8");
                                    con.setRequestProperty("Content-length",
                                            "" + requestStringBytes.length);
                                    con.setRequestProperty("Content-Type",
                                            "text/plain");
                                    con.setRequestProperty("Connection",
                                            "Keep-Alive");// 维持长连接
                                    con.setRequestProperty("Charset", "UTF-8");
                                    // The body is written and the stream closed before
                                    // getResponseCode, which then waits for the server's reply.
                                    try (OutputStream outputStream = con
                                            .getOutputStream()) {
                                        outputStream.write(requestStringBytes);
                                    }
                                    int responseCode = con.getResponseCode();
                                    // Only 200 writes the marker. Any other code, such as 201 or
                                    // 500, leaves it absent, so the report is sent again on the
                                    // next init.
                                    if (HttpURLConnection.HTTP_OK == responseCode) {
                                        Logger.d("upload check result successful!");
                                        try (FileOutputStream out = context
                                                    .openFileOutput(
                                                            "lk-check-config",
                                                            Context.MODE_PRIVATE)) {
                                            // Only the file's existence is checked above; its
                                            // content is never read here.
                                            String content = "init";
                                            byte[] buff = content
                                                    .getBytes("UTF-8");
                                            out.write(buff);
                                        } catch (Exception ee) {
                                            // A failed marker write is only logged, so the report
                                            // is sent again next time.
                                            Logger.d(ee.toString());
                                        }
                                    } else {
                                        Logger.d("upload check result failed!"
                                                + responseCode);
                                    }
                                } catch (MalformedURLException e) {
                                    Logger.d("Check result MalformedURLException:"
                                            + e.toString());
                                } catch (IOException e) {
                                    Logger.d("Check result IOException:"
                                            + e.toString());
                                } finally {
                                    // Reached after success and after either caught exception, so
                                    // the connection is released in every case handled here.
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                }
                            }
                        });
                  
            }
        }
    }
}
