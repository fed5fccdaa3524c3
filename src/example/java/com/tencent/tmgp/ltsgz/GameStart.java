/*
 * Runs the app end to end as one JUnit test. Emulated external storage is mounted, an httpd child
 * process is started on the port named in the APK's gameDefine, and the launcher is driven until
 * it starts the game activity. The game's plug-in calls are then replayed against that activity.
 * runLauncher and awaitUnityMessage both pump the main looper in 20 ms polls against a wall-clock
 * deadline, because the work they wait for runs on other threads. The httpd process is destroyed
 * in finally, even when an assertion fails.
 */
package com.tencent.tmgp.ltsgz;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.cm.update.StorageMgr;
import com.cm.update.UpdateActivity;
import com.taltevel.helper.OKUnityPlayerNativeActivity;
import com.taltevel.helper.UnityPluginInterface;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start here: Robolectric plays the device, busybox httpd serves stubs/server as the
 * game's servers, and this class plays the game's Unity scripts once the launcher has started
 * the game activity. Run with `mvn -q test -Dtest=GameStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * Passed as gameObj to every plug-in call that takes one.
     */
    private static final String GAME_OBJ = "GameRoot";

    /**
     * How many UnityPlayer.TAG log entries have been printed so far. awaitUnityMessage waits for
     * the log to grow past this value, then moves it to the end, so each wait needs at least one
     * new entry.
     */
    private int unityMessages = 0;

    @Test
    public void start() throws Exception {
        // StorageMgr takes its path only while the state is MEDIA_MOUNTED, so this must happen
        // before the launcher starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Taking the port from gameDefine puts httpd on the port of the APK's ServerListURL. The
        // -f flag keeps busybox in the foreground so destroy() can end it, and inheritIO mixes its
        // output with the test's.
        int port = serverPort();
        Process httpd = new ProcessBuilder("busybox", "httpd", "-f", "-p", "127.0.0.1:" + port,
                "-h", new File("stubs/server").getAbsolutePath()).inheritIO().start();
        try {
            // Gives httpd time to bind before the launcher's first request.
            Thread.sleep(300);
            Intent game = runLauncher();
            playGame(game);
        } finally {
            httpd.destroy();
        }
    }

    /** The port of the update server that the APK's gameDefine names. */
    private static int serverPort() throws Exception {
        // Runs before any activity exists, so the asset is read through the application. A
        // ServerListURL without an explicit port makes getPort() return -1, and a missing key
        // makes URI.create throw on null.
        InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets()
                .open("gameconfig/gameDefine.txt");
        Properties gameDefine = new Properties();
        gameDefine.load(in);
        in.close();
        return URI.create(gameDefine.getProperty("ServerListURL")).getPort();
    }

    /** Starts the launcher, shows what it shows, and answers the mobile network question. */
    private Intent runLauncher() throws Exception {
        // setup() runs create, start and resume, so the launcher's own work begins here; the loop
        // below only pumps the looper and watches.
        UpdateActivity launcher = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The last status line printed, so that unchanged text is not printed again every 20 ms.
        String shown = "";
        AlertDialog lastDialog = null;
        // One minute covers the first unpack plus any download; after that the run fails.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            // Runs everything queued on the main looper so far, including anything other threads
            // have posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            // The three status views, in the order textView2, textView1, textView3, each "" when
            // hidden or absent, e.g. "[] [text] []".
            String now = "[" + text(launcher, R.id.textView2) + "] [" + text(launcher, R.id.textView1)
                    + "] [" + text(launcher, R.id.textView3) + "]";
            if (!now.equals(shown)) {
                System.out.println("launcher: " + now);
                shown = now;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // lastDialog makes each dialog handled once, since getLatestAlertDialog keeps
            // returning the same dialog until a newer one appears.
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
                Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Only the dialog whose positive button reads cm_yes is the mobile-network
                // question. Any other positive label belongs to an error dialog, so the run fails
                // instead of pressing it.
                if (!yes.getText().toString().equals(launcher.getString(R.string.cm_yes))) {
                    throw new AssertionError("the launcher stopped on an error");
                }
                System.out.println("press: " + yes.getText());
                yes.performClick();
            }
            // getNextStartedActivity consumes the recorded intent, so it is kept here and returned
            // for playGame.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + next.getComponent().getClassName()
                        + " apkpath=" + next.getStringExtra("apkpath"));
                // Printed for the log only, showing what the update left on storage. A missing
                // ClientVersion.txt makes readAllBytes throw, while a missing data directory
                // prints "null".
                File data = new File(StorageMgr.GetAssetPath(), "bin/Data");
                System.out.println("storage: ClientVersion " + new String(Files.readAllBytes(new File(
                        StorageMgr.GetGameConfigPath(), "ClientVersion.txt").toPath())).trim()
                        + ", data " + Arrays.toString(data.list()));
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the launcher did not start the game");
    }

    /** What the game's Unity scripts do: init, QQ login, enter game, pay, logout, exit. */
    private void playGame(Intent game) throws Exception {
        // The game activity is built from the launcher's intent and set up before any plug-in
        // call. The answers to those calls are then watched for in the log.
        ActivityController<OKUnityPlayerNativeActivity> controller = Robolectric
                .buildActivity(OKUnityPlayerNativeActivity.class, game).setup();
        UnityPluginInterface unity = new UnityPluginInterface();

        System.out.println("unity: TALTEVELInit");
        // Each call that should answer Unity is followed by awaitUnityMessage, which fails after
        // ten seconds without a new log entry.
        unity.TALTEVELInit(GAME_OBJ, "{\"gameId\":\"10001\"}");
        awaitUnityMessage();

        System.out.println("unity: TALTEVELLogin (QQ)");
        unity.TALTEVELLogin(GAME_OBJ, "");
        System.out.println("qq app: answers the sign-in");
        // Login is completed by delivering the sign-in answer as a new intent to the game
        // activity; these extras are the answer this run sends.
        controller.newIntent(new Intent().putExtra("flag", 0).putExtra("desc", "ok")
                .putExtra("open_id", "OPENID0001").putExtra("pf", "desktop_m_qq-2001-android")
                .putExtra("pf_key", "pfkey0001").putExtra("access_token", "ACCESS0001")
                .putExtra("pay_token", "PAY0001"));
        awaitUnityMessage();

        System.out.println("unity: TALTEVELEnterGame");
        // No awaitUnityMessage follows EnterGame, so the run does not need it to send anything to
        // Unity.
        unity.TALTEVELEnterGame("{\"userName\":\"OPENID0001\",\"serverId\":\"1\",\"roleId\":\"1001\","
                + "\"roleName\":\"hero\",\"roleLevel\":\"10\",\"vipLevel\":\"2\",\"serverName\":\"S1\","
                + "\"roleUnion\":\"\",\"roleBalance\":\"60\"}");

        System.out.println("unity: TALTEVELPay");
        // Arguments in TALTEVELPay's order: gameObj, amount "6", customInfo, product name, product
        // id, ext JSON.
        unity.TALTEVELPay(GAME_OBJ, "6", "order-info", "60 gold", "gold60", "{\"goodsNum\":\"60\"}");
        awaitUnityMessage();

        System.out.println("unity: TALTEVELLogout");
        unity.TALTEVELLogout(GAME_OBJ, "");
        awaitUnityMessage();

        System.out.println("unity: TALTEVELExit");
        unity.TALTEVELExit(GAME_OBJ);
        awaitUnityMessage();
    }

    /**
     * Returns once the UnityPlayer log has grown past unityMessages, printing every new entry and
     * marking all of them seen. An answer that arrives after the return counts toward the next
     * wait.
     */
    private void awaitUnityMessage() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // This relies on each answer to Unity being logged under UnityPlayer.TAG.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            if (logs.size() > unityMessages) {
                for (ShadowLog.LogItem item : logs.subList(unityMessages, logs.size())) {
                    System.out.println("to unity: " + item.msg);
                }
                unityMessages = logs.size();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer reached Unity");
    }

    /**
     * Hidden or absent views read as "", so the printed line changes when a view appears or
     * disappears, not only when its text changes.
     */
    private static String text(UpdateActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null || view.getVisibility() != TextView.VISIBLE ? "" : view.getText().toString();
    }
}
