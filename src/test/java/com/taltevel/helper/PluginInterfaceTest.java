/*
 * Tests drive the channel plug-in through its two entry points. UnityPluginInterface results are
 * read back from "UnitySendMessage" log lines, and PluginInterface results arrive at a Rec
 * listener that records each callback as a string. Each test starts from a freshly set-up game
 * activity, with PlatformState and the MSDK sign-in record reset by reflection. Network steps hit
 * a local HttpServer that records every request and answers with the current status and reply
 * fields. Background results are awaited by idling the main looper in a polling loop, and sign-in
 * answers are Intents built by answer().
 */
package com.taltevel.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.taltevel.channel.PlatformState;
import com.taltevel.helper.exception.CrashHandler;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.User;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.tmgp.ltsgz.wxapi.WXEntryActivity;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The channel plug-in as the game joins it: Unity scripts (messages) and Android code (listeners). */
@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {

    /**
     * Name of the receiving game object; sent() picks messages by the "GameObj.<method> " prefix
     * built from it.
     */
    private static final String OBJ = "GameObj";
    /**
     * gameId 10001 reappears later in User.gameId, the activation body's gameid and the crash
     * report.
     */
    private static final String INIT = "{\"gameId\":\"10001\"}";
    /**
     * goodsNum 60 is what the Unipay log later shows as saveValue=60.
     */
    private static final String PAY_EXT = "{\"goodsNum\":\"60\"}";

    /**
     * Rebuilt in setUp, so every test drives a new game activity through its lifecycle.
     */
    private ActivityController<OKUnityPlayerNativeActivity> controller;
    private OKUnityPlayerNativeActivity activity;
    private final UnityPluginInterface unity = new UnityPluginInterface();
    private final PluginInterface plugin = new PluginInterface();
    /**
     * Rec appends here, possibly from threads used by network steps, while the test thread reads;
     * the copy-on-write list keeps reads consistent with concurrent appends.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Rec rec = new Rec();
    /**
     * Filled by the server's handler thread, one "METHOD URI BODY" entry per request in arrival
     * order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads status and reply while a test changes them between
     * calls.
     */
    private volatile int status = 200;
    private volatile String reply = "";
    private HttpServer server;
    /**
     * Saved before setup so tearDown can put it back after init installs a CrashHandler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        // Static state would otherwise carry over between tests: clearing _instance drops any
        // PlatformState built earlier, including its signed-in platform.
        setStatic(PlatformState.class, "_instance", null);
        setStatic(PlatformState.class, "isReceiveMsg", true);
        // Clears the MSDK sign-in record so no test starts already signed in.
        setStatic(com.tencent.msdk.api.WGPlatform.class, "sLoginRecord", null);
        // Cleared before setup so any activity Unity calls see was set during this test.
        UnityPlayer.currentActivity = null;
        // Logging must be on for the logged() and sent() checks, which read log output.
        Logger.setLogMode(true);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // setup() runs create, start and resume on the activity.
        controller = Robolectric.buildActivity(OKUnityPlayerNativeActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Null when the test never called serve().
        if (server != null) {
            server.stop(0);
        }
        // Only the activation test sets a proxy; leaving it would route later tests' HTTP through
        // a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** Init answers Unity with the init result; isPrint=true turns the log on; crash handler and MSDK set up. */
    @Test
    public void initResultReachesUnity() throws Exception {
        // Turned off first, so the later "call init method" check shows init itself switched
        // logging back on.
        Logger.setLogMode(false);
        unity.TALTEVELInit(OBJ, INIT);
        List<JSONObject> sent = sent("onInitFinish");
        assertEquals(1, sent.size());
        assertEquals("SUCCESS", sent.get(0).getString("state"));
        JSONObject result = new JSONObject(sent.get(0).getString("result"));
        assertEquals(100100, result.getInt("versionCode"));
        assertTrue(result.getBoolean("isMusic"));
        assertFalse(result.getBoolean("hasLogoutUI") || result.getBoolean("hasExitUI"));
        assertEquals("10001", User.gameId);
        assertTrue(logged("TALTEVEL", "call init method"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(logged("WGPlatform", "Initialized qqAppId=100000001 wxAppId=wx00000000000000a1"));
    }

    /** Activation upload posts device data with gameid; non-200 leaves no marker (next init posts again);
     *  after 200 the marker stays and init posts nothing. A repeated init answers the game only once. */
    @Test
    public void activationUploadRepeatsUntilHttp200() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serve(0)));
        // The marker lives in the app's files directory and is the only sign that an upload
        // already succeeded.
        File marker = activity.getFileStreamPath("lk-check-config");
        status = 500;
        plugin.TALTEVELInit(activity, INIT, rec);
        // The upload runs in the background, so the test waits for its failure log before checking
        // the marker.
        await(() -> logged("TALTEVEL", "upload check result failed!500"));
        assertFalse(marker.exists());
        String post = requests.get(0);
        assertTrue(post, post.startsWith("POST http://activation.example/tempSdkApi/activation.php "));
        // The JSON body starts at the first '{' after "POST <uri> ".
        JSONObject body = new JSONObject(post.substring(post.indexOf('{')));
        assertEquals("10001", body.getString("gameid"));
        assertEquals("com.tencent.tmgp.ltsgz", body.getString("package"));
        status = 200;
        plugin.TALTEVELInit(activity, INIT, rec);
        await(marker::exists);
        assertTrue(marker.exists());
        // The marker now exists, so this third init must post nothing; the 300 ms sleep gives a
        // stray upload time to show up before the count.
        plugin.TALTEVELInit(activity, INIT, rec);
        Thread.sleep(300);
        // Two requests: the 500 one and the 200 one.
        assertEquals(2, requests.size());
        // Three inits reached the listener only once.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("initSuccess {"));
    }

    /** A QQ sign-in answer through the game activity's onNewIntent -> Login JSON with the token string. */
    @Test
    public void qqLoginReachesUnity() throws Exception {
        unity.TALTEVELInit(OBJ, INIT);
        loginQq();
        assertTrue(logged("WGPlatform", "WGLogin ePlatform_QQ"));
        JSONObject msg = sent("onLoginFinish").get(0);
        assertEquals("SUCCESS", msg.getString("state"));
        JSONObject login = new JSONObject(msg.getString("result"));
        assertEquals("OPEN1", login.getString("userId"));
        // Built from answer()'s extras: access_token ACC, then "<paytoken>" PAY, "<pf>" PF,
        // "<pfkey>" PFK.
        assertEquals("ACC<paytoken>PAY<pf>PF<pfkey>PFK", login.getString("token"));
    }

    /** Failure (-1) and cancel (flag 1001) answers through PluginInterface.onNewIntent reach the listener. */
    @Test
    public void loginFailureAndCancelReachListener() {
        plugin.TALTEVELInit(activity, INIT, rec);
        plugin.TALTEVELLogin(activity, "{\"loginType\":\"QQ\"}", rec);
        // Flag 1002 is reported as loginFailed -1 and flag 1001 as loginCancel; subList(1) skips
        // the initSuccess entry.
        plugin.onNewIntent(answer(1002));
        plugin.onNewIntent(answer(1001));
        assertEquals(List.of("loginFailed -1", "loginCancel"), calls.subList(1, calls.size()));
    }

    /** WX answer through WXEntryActivity -> success (the 30 s timer then does nothing); no answer in 30 s -> CANCEL. */
    @Test
    public void wxLoginAndTimeout() throws Exception {
        unity.TALTEVELInit(OBJ, INIT);
        unity.TALTEVELLogin(OBJ, "{\"loginType\":\"WX\"}");
        // Creating WXEntryActivity with the answer Intent delivers the WX answer.
        Robolectric.buildActivity(WXEntryActivity.class, answer(0)).create();
        // Runs past the 30 s timer of the answered login to show it adds no second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        unity.TALTEVELLogin(OBJ, "{\"loginType\":\"WX\"}");
        // The second login gets no answer; at 29 s its timer has not fired yet, and two more
        // seconds cross 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, sent("onLoginFinish").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<JSONObject> sent = sent("onLoginFinish");
        assertEquals(2, sent.size());
        assertEquals("SUCCESS", sent.get(0).getString("state"));
        // For WX the pay token slot stays empty and "<authtype>wx" is appended.
        assertEquals("ACC<paytoken><pf>PF<pfkey>PFK<authtype>wx",
                new JSONObject(sent.get(0).getString("result")).getString("token"));
        assertEquals("CANCEL", sent.get(1).getString("state"));
        assertEquals("", sent.get(1).getString("result"));
    }

    /** Pre-pay (customInfo, amount, orderId) then Unipay on the QQ branch: unpaid by default -> FAILED; answerForTest(0) -> SUCCESS. */
    @Test
    public void payReachesUnity() throws Exception {
        // Pre-pay code "1" means accepted; the pay step goes on to Unipay.
        reply = "{\"code\":\"1\"}";
        serve(18347);
        unity.TALTEVELInit(OBJ, INIT);
        unity.TALTEVELPay(OBJ, "600", "role 7", "Gems", "gem60", PAY_EXT);
        // Unipay answers unpaid by default, so the first pay ends FAILED.
        await(() -> sent("onPayFinish").size() == 1);
        // Makes the next Unipay call answer paid.
        UnipayPlugAPI.answerForTest(0);
        unity.TALTEVELPay(OBJ, "600", "role 7", "Gems", "gem60", PAY_EXT);
        await(() -> sent("onPayFinish").size() == 2);
        List<JSONObject> sent = sent("onPayFinish");
        assertEquals("FAILED", sent.get(0).getString("state"));
        assertEquals("SUCCESS", sent.get(1).getString("state"));
        JSONObject payment = new JSONObject(sent.get(1).getString("result"));
        // The result carries amount "0" and an empty productId, not the 600 that was passed in.
        assertEquals("0", payment.getString("amount"));
        assertEquals("", payment.getString("productId"));
        // customInfo is form-encoded ("role 7" becomes "role+7"), and orderId is word characters.
        assertTrue(requests.get(0), requests.get(0).matches("GET /prepay\\.json\\?customInfo=role\\+7&amount=600&orderId=\\w+ "));
        // Each pay gets its own orderId, so the two pre-pay requests differ.
        assertNotEquals(requests.get(0), requests.get(1));
        // The QQ branch uses session type kp_actoken; saveValue comes from goodsNum in PAY_EXT.
        assertTrue(logged("UnipayPlugAPI", "sessionType=kp_actoken") && logged("UnipayPlugAPI", "saveValue=60"));
    }

    /** A non-"1" pre-pay code reaches no listener; after a WX login the WeChat branch pays, cancel -> onPayCancel. */
    @Test
    public void payRejectedOrCancelledReachesListener() throws Exception {
        // Code "0" rejects the pre-pay, so no listener is told and Unipay is not launched.
        reply = "{\"code\":\"0\"}";
        serve(18347);
        plugin.TALTEVELInit(activity, INIT, rec);
        plugin.TALTEVELLogin(activity, "{\"loginType\":\"WX\"}", rec);
        // Answers the WX login through PluginInterface.onNewIntent, which selects the WeChat pay
        // branch.
        plugin.onNewIntent(answer(0));
        plugin.TALTEVELPay(activity, "600", "r7", "Gems", "gem60", PAY_EXT, rec);
        await(() -> logged("TALTEVEL", "code : 0"));
        // Runs anything already posted to the main looper, so a late callback would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Only initSuccess and the login success.
        assertEquals(2, calls.size());
        assertFalse(logged("UnipayPlugAPI", "LaunchPay"));
        reply = "{\"code\":\"1\"}";
        // Makes the next Unipay call answer cancelled.
        UnipayPlugAPI.answerForTest(1);
        plugin.TALTEVELPay(activity, "600", "r7", "Gems", "gem60", PAY_EXT, rec);
        await(() -> calls.size() == 3);
        assertEquals("payCancel", calls.get(2));
        // The WeChat branch sends the openId from the login and session type wc_actoken.
        assertTrue(logged("UnipayPlugAPI", "openId=OPEN1 sessionType=wc_actoken"));
    }

    /** Logout -> onLogoutFinish SUCCESS, signed out. */
    @Test
    public void logoutReachesUnity() throws Exception {
        unity.TALTEVELInit(OBJ, INIT);
        loginQq();
        unity.TALTEVELLogout(OBJ, "");
        // The logout result is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"state\":\"SUCCESS\",\"result\":\"\"}", sent("onLogoutFinish").get(0).toString());
        // Logout also resets the platform to none.
        assertEquals(EPlatform.ePlatform_None, PlatformState.getInstance().getPlatform());
    }

    /** Exit -> onExitFinish SUCCESS. */
    @Test
    public void exitReachesUnity() {
        unity.TALTEVELExit(OBJ);
        assertEquals("{\"state\":\"SUCCESS\",\"result\":\"\"}", sent("onExitFinish").get(0).toString());
    }

    /** Enter game fills User; create role is logged. */
    @Test
    public void enterGameAndCreateRole() {
        unity.TALTEVELEnterGame("{\"userName\":\"u1\",\"serverId\":\"s2\",\"roleId\":\"r3\",\"roleName\":\"Liu\","
                + "\"roleLevel\":\"12\",\"vipLevel\":\"5\",\"serverName\":\"S\",\"roleUnion\":\"Shu\",\"roleBalance\":\"99\"}");
        assertEquals(List.of("u1", "s2", "r3", "Liu", "12", "S", "Shu", "99"), List.of(User.userId, User.serverId,
                User.roleId, User.roleName, User.roleLevel, User.serverName, User.roleUnion, User.roleBalance));
        assertEquals(5, User.roleVip);
        unity.TALTEVELCreateRole("{\"roleId\":\"r3\"}");
        assertTrue(logged("TALTEVEL", "CreateRoleParams  :{\"roleId\":\"r3\"}"));
    }

    /** getPlatform None before and QQ after login; openBlueDiamonds opens the QQ pay page with openid; BBS opens BBS_URL. */
    @Test
    public void blueDiamondsBbsAndPlatform() {
        plugin.TALTEVELInit(activity, INIT, rec);
        PlatformState state = PlatformState.getInstance();
        assertEquals(EPlatform.ePlatform_None, state.getPlatform());
        plugin.TALTEVELLogin(activity, "", rec);
        plugin.onNewIntent(answer(0));
        assertEquals(EPlatform.ePlatform_QQ, state.getPlatform());
        state.openBlueDiamonds();
        shadowOf(Looper.getMainLooper()).idle();
        Intent blue = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blue.getAction());
        assertTrue(blue.getDataString(), blue.getDataString().startsWith("https://pay.qq.com/h5/index.shtml?")
                && blue.getDataString().contains("&openid=OPEN1&openkey=PAY&pf=PF&pfkey=PFK&appid=100000001"));
        plugin.TALTEVELEnterBBS(activity, "");
        Intent bbs = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bbs.getAction());
        assertEquals("http://127.0.0.1:18347/bbs.html", bbs.getDataString());
    }

    /** The game activity's lifecycle reaches MSDK (onDestroy signs out); OKUnityPlayerActivity and
     *  PluginInterface's hooks do the same. */
    @Test
    @Config(shadows = EngineNativeActivity.class)
    public void lifecycleReachesMsdk() {
        unity.TALTEVELInit(OBJ, INIT);
        loginQq();
        // Cleared so only the lifecycle messages below are compared.
        ShadowLog.clear();
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        controller.pause().stop().restart().resume().pause().stop().destroy();
        List<String> fromActivity = messages("WGPlatform");
        // -1 is Activity.RESULT_OK; onResume is not logged, and destroy logs WGLogout before
        // "onDestory", spelled as logged.
        assertEquals(List.of("onActivityResult 7 -1", "onPause", "onStop", "onRestart", "onPause", "onStop",
                "WGLogout", "onDestory"), fromActivity);
        assertEquals(EPlatform.ePlatform_None, PlatformState.getInstance().getPlatform());
        ShadowLog.clear();
        ActivityController<OKUnityPlayerActivity> other = Robolectric.buildActivity(OKUnityPlayerActivity.class).setup();
        other.get().onActivityResult(7, Activity.RESULT_OK, null);
        other.pause().stop().restart().resume().pause().stop().destroy();
        // OKUnityPlayerActivity must forward the same calls in the same order.
        assertEquals(fromActivity, messages("WGPlatform"));
        ShadowLog.clear();
        plugin.onActivityResult(7, Activity.RESULT_OK, null);
        plugin.onPause();
        plugin.onStop();
        plugin.onRestart();
        plugin.onPause();
        plugin.onStop();
        plugin.onDestroy();
        // Calling PluginInterface's hooks directly yields the same sequence as the activities.
        assertEquals(fromActivity, messages("WGPlatform"));
    }

    /** ADID from ok_adid.cfg, device id, crash report under files/crash handed on to the previous handler. */
    @Test
    public void adIdDeviceIdAndCrashReport() throws Exception {
        // The value is read from the ok_adid.cfg file.
        assertEquals("20001001", new AdHelper().getAdId(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", plugin.getDeviceId(activity));
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before init, so the CrashHandler that init installs has this handler to hand
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        plugin.TALTEVELInit(activity, INIT, rec);
        RuntimeException boom = new RuntimeException("boom");
        // Calls the handler directly instead of crashing a thread; it must write a report and hand
        // the exception on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertEquals(List.of(boom), handedOn);
        File[] reports = new File(activity.getFilesDir(), "crash").listFiles();
        // Exactly one report is expected under files/crash.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The report starts with gameId and versionCode lines and includes the stack trace.
        assertTrue(report, report.contains("gameId=10001\nversionCode=100100")
                && report.contains("java.lang.RuntimeException: boom"));
    }

    /** Rules: init params not JSON still initialise (toast, gameId kept); enterGame not JSON leaves User,
     *  without vipLevel fills the rest; login ext not JSON starts no sign-in; init with no activity fails. */
    @Test
    public void malformedInputRules() throws Exception {
        // Preset values show whether bad input overwrites them.
        User.gameId = "old";
        User.roleName = "keep";
        unity.TALTEVELInit(OBJ, "gameId=10001");
        // Init params that are not JSON raise this toast.
        assertEquals("没有传入gameId， 请传入JSON格式的gameId参数", ShadowToast.getTextOfLatestToast());
        assertEquals("old", User.gameId);
        // Bad params still report init SUCCESS.
        assertEquals("SUCCESS", sent("onInitFinish").get(0).getString("state"));
        unity.TALTEVELEnterGame("roleName=x");
        // Enter-game text that is not JSON leaves every User field as it was.
        assertEquals("keep", User.roleName);
        unity.TALTEVELEnterGame("{\"roleName\":\"Cao\",\"serverName\":\"Wei\"}");
        assertEquals("Wei", User.serverName);
        // A missing vipLevel leaves roleVip at 0, while the given fields are filled.
        assertEquals(0, User.roleVip);
        // "WX" is not JSON, so no WGLogin is logged.
        unity.TALTEVELLogin(OBJ, "WX");
        assertFalse(logged("WGPlatform", "WGLogin"));
        UnityPlayer.currentActivity = null;
        // With no current activity, init answers FAILED; this is the second onInitFinish of the
        // test.
        new UnityPluginInterface().TALTEVELInit(OBJ, INIT);
        assertEquals("FAILED", sent("onInitFinish").get(1).getString("state"));
    }

    // ---- helpers ----

    /** Stands in for the engine's native code, which NativeActivity.onCreate would load. */
    @Implements(NativeActivity.class)
    public static class EngineNativeActivity extends ShadowActivity {
        @RealObject private Activity real;

        @Implementation
        protected void onCreate(Bundle state) {
            // Runs Activity.onCreate directly, skipping NativeActivity's own onCreate, so the
            // activity creates without the engine's native library.
            reflector(ActivityOnCreate.class, real).onCreate(state);
        }

        @ForType(Activity.class)
        interface ActivityOnCreate {
            @Direct
            void onCreate(Bundle state);
        }
    }

    /** Unity's login (QQ by default), answered through the game activity's onNewIntent. */
    private void loginQq() {
        // An empty ext selects QQ.
        unity.TALTEVELLogin(OBJ, "");
        // newIntent delivers the answer to the game activity's onNewIntent.
        controller.newIntent(answer(0));
    }

    /** What the QQ/WeChat app sends back. */
    private static Intent answer(int flag) {
        // flag 0 is success; the other extras are the tokens and ids that the login and pay
        // assertions look for.
        return new Intent().putExtra("flag", flag).putExtra("desc", "d").putExtra("open_id", "OPEN1")
                .putExtra("pf", "PF").putExtra("pf_key", "PFK").putExtra("access_token", "ACC")
                .putExtra("pay_token", "PAY");
    }

    /**
     * Returns the payloads of every message sent to OBJ.method in log order; a payload that is not
     * JSON fails the test with the raw message.
     */
    private static List<JSONObject> sent(String method) {
        String prefix = OBJ + "." + method + " ";
        List<JSONObject> out = new ArrayList<>();
        for (String msg : messages("UnitySendMessage")) {
            if (msg.startsWith(prefix)) {
                try {
                    out.add(new JSONObject(msg.substring(prefix.length())));
                } catch (JSONException e) {
                    throw new AssertionError(msg, e);
                }
            }
        }
        return out;
    }

    /**
     * Reads the messages ShadowLog captured for a tag, oldest first.
     */
    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * True if any message for the tag contains the text anywhere.
     */
    private static boolean logged(String tag, String text) {
        return messages(tag).stream().anyMatch(m -> m.contains(text));
    }

    /**
     * Polls for up to 5 s, idling the main looper each round so posted callbacks run. On timeout
     * it returns quietly, and the assertions that follow report the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Records "METHOD URI BODY", answers status with reply. */
    private int serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer the response has no body, which is the case when reply is
            // empty.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Writes a private static field by reflection; passing null as the target is what makes it
     * static.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Every callback appends its name and argument to calls, so tests compare callback sequences
     * as plain strings.
     */
    private class Rec implements Listener.InitListener, Listener.LoginListener, Listener.LogoutListener,
            Listener.PayListener, Listener.ExitListener {
        public void onInitSuccess(String r) { calls.add("initSuccess " + r); }
        public void onInitFailed() { calls.add("initFailed"); }
        public void onSwitchAccountSuccess(String r) { calls.add("switch " + r); }
        public void onSwitchAccountFailed(int c) { calls.add("switchFailed " + c); }
        public void onLogoutSuccess() { calls.add("logout"); }
        public void onLoginSuccess(String r) { calls.add("login " + r); }
        public void onloginFailed(int c) { calls.add("loginFailed " + c); }
        public void onLoginCancel() { calls.add("loginCancel"); }
        public void onPaySuccess(String r) { calls.add("paySuccess " + r); }
        public void onPayFailed() { calls.add("payFailed"); }
        public void onPayCancel() { calls.add("payCancel"); }
        public void onExitSuccess() { calls.add("exit"); }
        public void onExitCancel() { calls.add("exitCancel"); }
    }
}
