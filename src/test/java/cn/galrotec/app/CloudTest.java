package cn.galrotec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sending, the update check, the update install and the install result, against stubs/Cloud.java. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    static final File dir = new File("target/cloud");
    static final File pkg = new File(dir, "update.apk");
    static Process cloud;
    static int code;

    /** Starts the stand-in on port 443 with the package file and the given version code. */
    static void cloud(int wanted) throws Exception {
        if (cloud != null && code == wanted) return;
        stop();
        code = wanted;
        cloud = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/Cloud.java",
                pkg.getPath(), String.valueOf(code), "0.9.3-r1", new File(dir, "store").getPath())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(cloud.getInputStream())).readLine();
        if (line == null || !line.startsWith("cloud ready")) throw new AssertionError("cloud: " + line);
    }

    @AfterClass public static void stop() throws Exception {
        if (cloud != null) { cloud.destroy(); cloud.waitFor(); cloud = null; }
    }

    static void signIn() {
        CookieManager.getInstance().setCookie("https://hub.example/", "lm_session=t1");
        CookieManager.getInstance().setCookie("https://updates.example/", "lm_session=t1");
    }

    static void writePackage(int size, int seed) throws Exception {
        byte[] data = new byte[size];
        new java.util.Random(seed).nextBytes(data);
        dir.mkdirs();
        Files.write(pkg.toPath(), data);
    }

    static void join(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals(name)) thread.join();
    }

    Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        synchronized (Inbox.class) { Inbox.items.clear(); }
        Updater.state = "";
        Updater.pendingConfirm = null;
        if (cloud == null) writePackage(300_000, 1);
        cloud(90300);
    }

    /** Launches the app with one shared file of the given size and returns it once copied. */
    ActivityController<MainActivity> launchWith(int size) throws Exception {
        File file = File.createTempFile("share", ".bin", dir);
        Files.write(file.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(pkg.toPath()), size));
        ActivityController<MainActivity> controller = MainActivityTest.launch(MainActivityTest.share(Uri.fromFile(file)));
        MainActivityTest.settled(MainActivityTest.bridge(controller.get()));
        join("galrotec-check");
        return controller;
    }

    @Test public void sendDeliversOverTwoChunksAndDropsTheCopy() throws Exception {
        signIn();
        MainActivity.Bridge bridge = MainActivityTest.bridge(launchWith(100_000).get());
        Inbox.Item item = Inbox.items.get(0);
        File copy = item.file;
        byte[] bytes = Files.readAllBytes(copy.toPath());
        bridge.send(item.id, "net1", "node1", "/文档", "我的电脑");
        MainActivityTest.waitFor(() -> !item.state.equals("uploading") && !item.state.equals("delivering"));
        JSONObject listed = new org.json.JSONArray(bridge.inbox()).getJSONObject(0);
        assertEquals("", listed.getString("error"));
        assertEquals("done", listed.getString("state"));
        assertEquals(100_000, listed.getLong("sent"));
        assertEquals("我的电脑", listed.getString("target"));
        assertEquals("net1/node1/文档/" + item.name, listed.getString("path"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "store/" + listed.getString("path")).toPath()));
        assertFalse(copy.exists());
    }

    @Test public void sendFailsWithoutSignInAndWithTheCloudsError() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity.Bridge bridge = MainActivityTest.bridge(launchWith(10).get());
        Inbox.Item item = Inbox.items.get(0);
        bridge.send(item.id, "net1", "node1", "/", "");
        MainActivityTest.waitFor(() -> item.state.equals("failed"));
        assertEquals("请先登录", item.error);
        signIn();
        bridge.send(item.id, "net1", "node1", "../../..", "");
        MainActivityTest.waitFor(() -> item.state.equals("failed"));
        assertEquals("目录不合法", item.error);
        assertTrue(item.file.exists());
    }

    @Test public void updateIsAvailableOnlyAbove90219AndNotFetchedWithinTheInterval() throws Exception {
        MainActivity.Bridge bridge = MainActivityTest.bridge(launchWith(1).get());
        JSONObject record = new JSONObject(bridge.update());
        assertEquals(90300, record.getInt("code"));
        assertEquals(MainActivityTest.sha256(pkg), record.getString("sha256"));
        cloud(90219);
        Updater.check(app);
        assertEquals("", bridge.update());
        cloud(90300);
        Updater.maybeCheck(app, 3600);
        assertEquals("", bridge.update());
    }

    @Test public void installAsksForThePermissionThenCommitsASessionToInstallReceiver() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = launchWith(1);
        MainActivityTest.bridge(controller.get()).install();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.galrotec.app", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        join("galrotec-update");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("cn.galrotec.app", session.getAppPackageName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getComponent() != null && intent.getComponent().getClassName().equals(InstallReceiver.class.getName())));
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    @Test public void aPackageThatDiffersFromTheRecordIsRefused() throws Exception {
        signIn();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity.Bridge bridge = MainActivityTest.bridge(launchWith(1).get());
        writePackage(300_000, 2);
        try {
            bridge.install();
            join("galrotec-update");
        } finally { stop(); }
        assertEquals("更新失败：下载的安装包校验不符，请重试", bridge.updateState());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    static void status(int status, Intent extra, String message) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, extra).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void installResults() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("请在系统弹出的窗口里确认更新。", Updater.state);

        controller.pause();
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.resume();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertNull(Updater.pendingConfirm);

        status(PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals("", Updater.state);
        status(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        assertEquals("已取消更新。", Updater.state);
        status(PackageInstaller.STATUS_FAILURE_STORAGE, null, "空间不足");
        assertEquals("更新没有完成：空间不足", Updater.state);
        status(PackageInstaller.STATUS_FAILURE_CONFLICT, null, null);
        assertEquals("更新没有完成：安装器返回 " + PackageInstaller.STATUS_FAILURE_CONFLICT, Updater.state);
    }
}
