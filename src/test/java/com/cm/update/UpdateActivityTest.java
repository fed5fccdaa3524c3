/*
 * Tests the launcher end to end under Robolectric against an in-process HTTP server on a fixed
 * local port. Each test first sets what the server answers, either through routes keyed by path or
 * through files under stubs/server. It then launches UpdateActivity and waits, pumping the main
 * looper, for a dialog, a started activity or a file on storage. seen records every request with
 * its Range header, so tests can check what was downloaded and from which offset.
 */
package com.cm.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltevel.helper.OKUnityPlayerNativeActivity;
import com.tencent.tmgp.ltsgz.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** The launcher's jobs, driven through UpdateActivity against a local update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * serve() binds this same port, 18347, and list() builds its update and notice URLs from it.
     */
    static final String HOST = "http://127.0.0.1:18347";
    static final String LIST = "/ltsgz-serverlist.xml", PATCH = "/patch/ltsgz/ltsgz-1.0.0-1.0.1.zip";
    static final String APK = "/patch/ltsgz/ltsgz-1.0.1.apk";

    /**
     * A concurrent map, because handlers read it on pool threads while tests replace routes
     * mid-test.
     */
    final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    /**
     * Synchronized, because pool threads add to it while the test thread reads it.
     */
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down in stop(), or earlier where a test does so itself. Until then hold() blocks its
     * handler thread.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool, so a handler blocked in hold() never keeps another request from being served.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    Intent started;
    /**
     * The dialog that dialog() last returned; the next dialog() call waits for a different one.
     */
    AlertDialog shown;

    @Before
    public void mount() {
        // StorageMgr takes a path only while storage is MEDIA_MOUNTED; startErrors changes this
        // state itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        // Released before the server stops so that handlers blocked in hold() can return; stop(0)
        // then closes without waiting for exchanges.
        release.countDown();
        if (server != null) server.stop(0);
        pool.shutdownNow();
    }

    /** Routes first, then the stand-in files under stubs/server; every request is noted in seen. */
    void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18347), 0);
        server.setExecutor(pool);
        // Routes are checked before the file lookup, so a test can replace a file under
        // stubs/server at the same path.
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
            // For example, a resumed patch request is noted as "/patch/ltsgz/ltsgz-1.0.0-1.0.1.zip
            // bytes=49152-".
            seen.add(range == null ? p : p + " " + range);
            File f = new File("stubs/server" + p);
            if (routes.containsKey(p)) routes.get(p).handle(ex);
            else if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
            else send(ex, 404, new byte[0]);
            // Not reached when a handler throws, which is how cutOff with close ends a response
            // part-way.
            ex.close();
        });
        server.start();
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // For HttpServer, -1 means no body and 0 would mean chunked, so an empty body goes out
        // with a length of 0.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    void route(String path, int code, byte[] body) {
        routes.put(path, ex -> send(ex, code, body));
    }

    /** Sends the first half of body as a 200 and stalls; a Range request gets the rest as a 206. */
    void cutOff(String path, byte[] body) {
        cutOff(path, body, false);
    }

    /** As cutOff, but when close the connection is closed after the first half instead. */
    void cutOff(String path, byte[] body, boolean close) {
        // Content-Length is always the full size while only half is written at first, so the
        // client sees a short body, whether by the stall or by the close.
        routes.put(path, ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range == null) {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body, 0, body.length / 2);
                ex.getResponseBody().flush();
                if (close) throw new IOException("closed part-way");
                hold();
                return;
            }
            // Strips every non-digit from "bytes=N-". For example, "bytes=49152-" gives 49152 and
            // a 206 carrying body.length - 49152 bytes.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            ex.sendResponseHeaders(206, body.length - from);
            ex.getResponseBody().write(body, from, body.length - from);
        });
    }

    /**
     * Blocks a handler thread until release is counted down; the interrupt from pool.shutdownNow
     * ends the wait early.
     */
    void hold() {
        try {
            release.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * version is the data version and lancher is written as the lancherversion attribute. The
     * tests raise lancher to ask for an APK update, e.g. list("1.0.0", "1.0.1") leads to the APK
     * download.
     */
    static byte[] list(String version, String lancher) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<serverlist version=\"" + version
                + "\" lancherversion=\"" + lancher + "\" updateserver=\"" + HOST + "/patch/\""
                + " updateinfourl=\"" + HOST + "/notice.html\">\n</serverlist>\n").getBytes(UTF_8);
    }

    /** A zip of name, content pairs. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            // entries alternate a name and a content. A String is written as UTF-8, and any other
            // content must be a byte[] or the cast fails.
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                zos.write(c instanceof String ? ((String) c).getBytes(UTF_8) : (byte[]) c);
            }
        }
        return bos.toByteArray();
    }

    static ActivityController<UpdateActivity> launch() {
        return Robolectric.buildActivity(UpdateActivity.class).setup();
    }

    /**
     * Tests that call this expect downloads to start with no network question; dataPatch leaves it
     * out and gets the cm_net_tips dialog.
     */
    static void wifi() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until c holds; fails after ms. */
    static void await(long ms, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so a condition that already holds passes
        // even with ms 0.
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for ms (to see that nothing more happens). */
    static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The extra second keeps await's own deadline from firing before the clock reaches end.
        await(ms + 1000, () -> System.currentTimeMillis() >= end);
    }

    Intent started(android.app.Activity a, long ms) throws InterruptedException {
        // getNextStartedActivity consumes the intent, so it is stored in started for the caller.
        await(ms, () -> (started = shadowOf(a).getNextStartedActivity()) != null);
        return started;
    }

    /** Waits for a dialog newer than the last one seen and gives its message. */
    String dialog() throws InterruptedException {
        // Compared by identity with shown, so one dialog is never returned twice.
        await(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != shown);
        shown = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(shown).getMessage().toString();
    }

    static File file(String path) {
        // Relative to the static root that was set when a StorageMgr was last constructed, so it
        // is only meaningful after a launch.
        return new File(StorageMgr.GetRootPath() + path);
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), UTF_8);
    }

    static void assertGame(Intent i) {
        assertEquals(OKUnityPlayerNativeActivity.class.getName(), i.getComponent().getClassName());
        // The game is expected to receive the unpacked assets directory as apkpath.
        assertEquals(StorageMgr.GetAssetPath(), i.getStringExtra("apkpath"));
    }

    @Test
    public void firstRun_unpacksRawPatchCopiesGameDefineWritesVersionThenFetchesList() throws Exception {
        serve();
        route(LIST, 200, list("1.0.0", "1.0.0"));
        UpdateActivity a = launch().get();
        // Waiting only for the list request is enough, since the checks expect unpacking, the
        // gameDefine copy and the version file to be done by then.
        await(10000, () -> seen.contains(LIST));
        assertEquals("level 0 data, version 1.0.0\n", read("assets/bin/Data/level0.txt"));
        assertEquals("data that patch 1.0.1 removes\n", read("assets/bin/Data/old.txt"));
        assertArrayEquals(a.getAssets().open("gameconfig/gameDefine.txt").readAllBytes(),
                Files.readAllBytes(file("assets/gameconfig/gameDefine.txt").toPath()));
        assertEquals("1.0.0", read("assets/gameconfig/ClientVersion.txt"));
        assertFalse("raw patch copy removed", file("assets/1.0.0.zip").exists());
    }

    @Test
    public void upToDate_laterLaunchSavesListAndStartsGameWithoutUnpacking() throws Exception {
        serve();
        route(LIST, 200, list("1.0.0", "1.0.0"));
        started(launch().get(), 10000);
        // mine.txt stands for a file left in the data directory, which a later launch must keep.
        // That launch's list has lancherversion 0.9.0 and must still start the game.
        Files.writeString(file("assets/bin/Data/mine.txt").toPath(), "kept");
        byte[] again = list("1.0.0", "0.9.0");
        route(LIST, 200, again);
        UpdateActivity a = launch().get();
        assertGame(started(a, 10000));
        assertTrue(a.isFinishing());
        // The fetched list is saved byte for byte.
        assertArrayEquals(again, Files.readAllBytes(file("assets/gameconfig/serverlist.xml").toPath()));
        assertEquals("kept", read("assets/bin/Data/mine.txt"));
    }

    @Test
    public void dataPatch_onMobileAsksThenDownloadsUnpacksAppliesListsAndStartsGame() throws Exception {
        // No routes are set, so the list and the patch come from stubs/server; without wifi() the
        // launcher asks before downloading.
        serve(); // the stand-in's list (1.0.1) and patch
        UpdateActivity a = launch().get();
        long size = new File("stubs/server" + PATCH).length();
        // cm_net_tips is formatted with the patch size in MiB, e.g. 1572864 bytes gives 1.5.
        assertEquals(String.format(a.getString(R.string.cm_net_tips), size / (1024f * 1024f)), dialog());
        assertEquals(a.getString(R.string.cm_yes), shown.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertGame(started(a, 10000));
        assertEquals("level 1 data, version 1.0.1\n", read("assets/bin/Data/level1.txt"));
        assertTrue(file("assets/bin/Data/level0.txt").exists());
        assertFalse(file("assets/bin/Data/old.txt").exists());
        // Besides removing old.txt, the patch leaves no remove.txt or change.txt at the storage
        // root.
        assertFalse(file("remove.txt").exists() || file("change.txt").exists());
        assertEquals("assets/bin/Data/level1.txt\r\n", read("assets/gameconfig/CopyList.txt"));
        assertEquals("1.0.1", read("assets/gameconfig/ClientVersion.txt"));
        assertFalse(file("assets/update.zip").exists() || file("assets/1.0.0-1.0.1.zip").exists());
    }

    @Test
    public void resume_cutOffPatchGoesOnWithRange_wholePatchIsNotDownloadedAgain_closedApkIsNotWhole() throws Exception {
        byte[] big = new byte[96 * 1024];
        // Random(7) makes the 96 KiB of content the same on every run.
        new Random(7).nextBytes(big);
        byte[] patch = zip("assets/bin/Data/big.bin", big);
        serve();
        wifi();
        route(LIST, 200, list("1.0.1", "1.0.0"));
        cutOff(PATCH, patch);
        ActivityController<UpdateActivity> first = launch();
        File part = file("assets/1.0.0-1.0.1.zip.part");
        // The part file reaches half the patch while the server is stalled, and pause then stops
        // the first launch there.
        await(10000, () -> part.length() == patch.length / 2);
        first.pause();

        // A fresh launch must go on with a Range from that size instead of starting over.
        assertGame(started(launch().get(), 10000));
        assertTrue(seen.contains(PATCH + " bytes=" + patch.length / 2 + "-"));
        assertArrayEquals(big, Files.readAllBytes(file("assets/bin/Data/big.bin").toPath()));
        assertEquals("1.0.1", read("assets/gameconfig/ClientVersion.txt"));

        // A patch already whole on storage under its final name is applied with no request for it.
        Files.write(file("assets/1.0.1-1.0.2.zip").toPath(), zip("assets/bin/Data/v2.txt", "two"));
        route(LIST, 200, list("1.0.2", "1.0.0"));
        assertGame(started(launch().get(), 10000));
        assertEquals("two", read("assets/bin/Data/v2.txt"));
        assertEquals("1.0.2", read("assets/gameconfig/ClientVersion.txt"));
        assertFalse(seen.stream().anyMatch(s -> s.contains("1.0.1-1.0.2")));

        // A 40 KiB APK whose connection closes after 20 KiB. The short body must give an
        // IOException dialog and leave no ltsgz_1.0.3.apk, and the next launch must resume at byte
        // 20480.
        byte[] apk = Arrays.copyOf(big, 40 * 1024);
        String apkPath = "/patch/ltsgz/ltsgz-1.0.3.apk";
        route(LIST, 200, list("1.0.2", "1.0.3"));
        cutOff(apkPath, apk, true);
        launch();
        assertTrue(dialog().startsWith(HOST + apkPath + ":java.io.IOException"));
        File saved = file("ltsgz_1.0.3.apk");
        assertFalse(saved.exists());
        assertEquals(Uri.fromFile(saved), started(launch().get(), 10000).getData());
        assertTrue(seen.contains(apkPath + " bytes=" + apk.length / 2 + "-"));
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void apkUpdate_downloadsApkAndHandsItToInstaller_secondLaunchReusesIt() throws Exception {
        // Two launches: the first downloads the APK and the second must reuse the saved file. Each
        // launch hands the file to the installer and kills the process.
        byte[] apk = "not really an apk".getBytes(UTF_8);
        serve();
        wifi();
        route(LIST, 200, list("1.0.0", "1.0.1"));
        route(APK, 200, apk);
        for (int launch = 1; launch <= 2; launch++) {
            Intent i = started(launch().get(), 10000);
            File saved = file("ltsgz_1.0.1.apk");
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("application/vnd.android.package-archive", i.getType());
            assertEquals(Uri.fromFile(saved), i.getData());
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            // seen is never cleared, so a count of 2 on the second pass means that launch made no
            // request for the APK.
            assertEquals(2, seen.stream().filter(APK::equals).count()); // size check + download, once
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
            // Clearing lets the second pass observe its own kill.
            ShadowProcess.clearKilledProcesses();
        }
    }

    @Test
    public void startErrors_noStorage_noDataAndNoRawPatch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        UpdateActivity a = launch().get();
        assertEquals(a.getString(R.string.cm_storage_limit), dialog());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = File.createTempFile("noraw", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            zos.putNextEntry(new ZipEntry("assets/gameconfig/gameDefine.txt"));
            zos.write(a.getAssets().open("gameconfig/gameDefine.txt").readAllBytes());
        }
        // NoRawPatch reads this static AssetManager, built from a temporary APK that has
        // gameDefine but no 1.0.0.zip. It must be set before buildActivity.
        NoRawPatch.assets = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        a = Robolectric.buildActivity(NoRawPatch.class).setup().get();
        assertEquals(a.getString(R.string.cm_update_apk), dialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** An APK whose assets lack the raw patch 1.0.0.zip. */
    public static class NoRawPatch extends UpdateActivity {
        /**
         * Static, because Robolectric constructs the activity itself.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    @Test
    public void listErrors_unreachableAsksRetryOrExit_notOkAndTimeoutStartGame() throws Exception {
        // No serve() yet, so nothing listens on the port and the first list request fails.
        UpdateActivity a = launch().get();
        assertEquals(a.getString(R.string.cm_net_error), dialog());
        assertEquals(a.getString(R.string.cm_retry), shown.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(a.getString(R.string.cm_exit), shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        serve();
        // The server is started before Retry is pressed. A 500 on the list must still start the
        // game, and the earlier failure must appear in update.log.
        route(LIST, 500, new byte[0]);
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertGame(started(a, 10000));
        assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), KeepLog.LOG_FILE).toPath()), UTF_8)
                .contains(" Error ShowNetError\n"));

        // A list request that is never answered must still lead to the game. The test accepts no
        // less than 14 s for this, within its 25 s wait.
        routes.put(LIST, ex -> hold()); // accepts, never answers
        long t0 = System.currentTimeMillis();
        assertGame(started(launch().get(), 25000));
        assertTrue(System.currentTimeMillis() - t0 >= 14000);
    }

    @Test
    public void patchErrors_badList_failedDownload_badZip() throws Exception {
        serve();
        wifi();
        // A list cut off inside its first tag must give cm_apk2sd_error with [error:1].
        route(LIST, 200, "<serverlist version=\"1.0.1".getBytes(UTF_8));
        UpdateActivity a = launch().get();
        String apk2sd = a.getString(R.string.cm_apk2sd_error);
        assertEquals(apk2sd + "[error:1]", dialog());

        route(LIST, 200, list("1.0.1", "1.0.0"));
        // A 404 on the patch shows the URL followed by the status line.
        route(PATCH, 404, new byte[0]);
        launch();
        assertEquals(HOST + PATCH + ":404 Not Found", dialog());

        // A body that is not a zip gives [error:8]. Its only button, Exit, kills the process, and
        // the version stays 1.0.0 with no update.zip left.
        route(PATCH, 200, "this is no zip".getBytes(UTF_8));
        launch();
        assertEquals(apk2sd + "[error:8]", dialog());
        assertEquals(a.getString(R.string.cm_exit), shown.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(file("assets/update.zip").exists());
        assertEquals("1.0.0", read("assets/gameconfig/ClientVersion.txt"));
    }

    @Test
    public void keepLogAndPause_eventsAreLogged_pauseStopsDownloadWithoutFurtherCallback() throws Exception {
        serve();
        wifi();
        route(LIST, 200, list("1.0.0", "1.0.1"));
        // A 64 KiB APK that stalls after 32 KiB. After pause, even once the server ends the
        // response, no dialog, no started activity and no more bytes may follow.
        cutOff(APK, new byte[64 * 1024]);
        ActivityController<UpdateActivity> c = launch();
        File part = file("ltsgz_1.0.1.apk.part");
        await(10000, () -> part.length() == 32 * 1024);
        c.pause();
        release.countDown(); // the server ends the response
        idleFor(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertEquals(32 * 1024, part.length());
        assertFalse(file("ltsgz_1.0.1.apk").exists());
        // Each log line must start with KeepLog's date format, and only these three events may
        // come before the pause.
        String date = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";
        List<String> log = Files.readAllLines(new File(c.get().getFilesDir(), KeepLog.LOG_FILE).toPath());
        assertEquals(3, log.size());
        assertTrue(log.get(0).matches(date + "StartGame onCreate"));
        assertTrue(log.get(1).matches(date + "ZipAction ExtractPatchInApkToSD"));
        assertTrue(log.get(2).matches(date + "ZipAction ExtractRawPatchOK"));
    }

    @Test
    public void gameDefine_itemsComeFromTheStorageCopy_missingKeyIsZero() throws Exception {
        serve();
        route(LIST, 200, list("1.0.0", "1.0.0"));
        started(launch().get(), 10000);
        // Appending to the storage copy shows that GameDefine reads that copy, not the APK's; an
        // unknown key reads as "0".
        Files.writeString(file("assets/gameconfig/gameDefine.txt").toPath(), "Extra = onStorage\n",
                java.nio.file.StandardOpenOption.APPEND);
        GameDefine gd = new GameDefine();
        assertEquals("10001", gd.GetItemValue("GameID"));
        assertEquals("ltsgz:1", gd.GetItemValue("PlatformCode"));
        assertEquals("onStorage", gd.GetItemValue("Extra"));
        assertEquals("0", gd.GetItemValue("NoSuchKey"));
    }
}
