/*
 * Keeps the cloud's latest-release record in shared preferences, decides from its "code" whether
 * an update exists, and on request downloads the package with the login cookie, checks its SHA-256
 * against the record and streams it into a PackageInstaller session. State is shared through
 * static volatile fields. state holds the user-facing text and listener runs after every change.
 * busy blocks a second download, while awaitingPermission and pendingConfirm carry work across a
 * trip away from the app. install starts the work, and resumed must be called when the app returns
 * to the foreground so it can continue.
 */
package cn.galrotec.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

// 灵枢自更新:从云端拉最新版本清单,下载安装包并校验 SHA-256 后交给系统装包会话安装。
final class Updater {
    // UI 回调(进度/安装确认从这里推)
    static volatile Runnable listener;
    static volatile String state = "";          // 下载/安装的人话状态
    static volatile Intent pendingConfirm; // 待回前台发出的安装确认
    private static volatile boolean busy, awaitingPermission;

    static JSONObject latest(Context c) {
        try {
            // A missing key parses "{}", and a corrupt value falls back to an empty object, so
            // callers never get null.
            return new JSONObject(MainActivity.prefs(c).getString("app_latest", "{}"));
        } catch (Exception e) { return new JSONObject(); }
    }

    // 云端版本比当前新 → 返回记录,否则 null
    static JSONObject available(Context c) {
        JSONObject l = latest(c);
        // A record without "code" yields 0 and so counts as no update; only codes strictly above
        // 90219 are returned.
        return l.optInt("code", 0) > 90219 ? l : null;
    }

    // ── 距上次检查超过间隔才拉一次 latest ──
    static void maybeCheck(Context c, long minIntervalSec) {
        long now = System.currentTimeMillis() / 1000;
        // Both values are epoch seconds, and with no stored "app_checked" the difference is large,
        // so the first call always fetches. A failed fetch leaves the timestamp unchanged, so the
        // next call retries.
        if (now - MainActivity.prefs(c).getLong("app_checked", 0) < minIntervalSec) return;
        check(c.getApplicationContext());
    }

    /**
     * Does blocking network I/O on the caller's thread; synchronized keeps two fetches from
     * interleaving their preference writes.
     */
    static synchronized void check(Context app) {
        SharedPreferences p = MainActivity.prefs(app);
        try {
            HttpURLConnection co = (HttpURLConnection) new URL(
                    "https://updates.example/api/app/latest")
                    .openConnection();
            co.setConnectTimeout(15000);
            co.setReadTimeout(20000);
            co.setUseCaches(false);
            co.setRequestProperty("User-Agent", "GalrotecApp/0.9.2-r19 (Android; update)");
            // Only a 200 replaces the record and timestamp; other codes and exceptions keep the
            // previous values, but the listener is still notified below.
            if (co.getResponseCode() == 200) {
                JSONObject l = new JSONObject(read(co.getInputStream()));
                p.edit().putString("app_latest", l.toString())
                        .putLong("app_checked", System.currentTimeMillis() / 1000).apply();
            }
            co.disconnect();
        } catch (Exception e) { /* 没网等失败:保持上次值 */ }
        changed();
    }

    static void changed() {
        // Reads the volatile field once so a concurrent reset between the null check and run
        // cannot cause a NullPointerException.
        Runnable r = listener;
        if (r != null) r.run();
    }

    static void setState(String s) {
        state = s;
        // The listener runs on whatever thread calls this, including the download thread.
        changed();
    }

    // 下载并安装更新
    static void install(Context c) {
        Context app = c.getApplicationContext();
        // Returns silently while a download is running; busy is cleared in the finally block below
        // whether download succeeds or throws.
        if (busy) return;
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            // 装包需要「安装未知应用」权限,直接带到本包授权页;
            // 返回前台后 resumed() 自动续下载
            awaitingPermission = true;
            setState("需要先允许「灵枢」安装更新：在打开的设置里打开开关，返回后自动继续。");
            c.startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + app.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        busy = true;
        new Thread(() -> {
            try {
                download(app);
            } catch (Exception e) {
                setState("更新失败：" + e.getMessage());
            } finally {
                busy = false;
            }
        }, "galrotec-update").start();
    }

    // 前台回来:发出待确认的安装对话框;若刚从「安装未知应用」授权页回来 → 自动继续安装
    static void resumed(Context c) {
        // Cleared before startActivity so the same confirmation is launched at most once.
        Intent i = pendingConfirm;
        if (i != null) {
            pendingConfirm = null;
            c.startActivity(i);
        }
        if (awaitingPermission) {
            awaitingPermission = false;
            // If the switch is still off, the prompt is cleared instead of reopening settings, so
            // the user is not sent round in a loop.
            if (c.getPackageManager().canRequestPackageInstalls()) install(c);
            else setState("");
        }
    }

    private static void download(Context app) throws Exception {
        // Refreshes the record first so "size" and "sha256" describe what the server serves now.
        check(app); // 用最新清单
        JSONObject l = available(app);
        if (l == null) {
            setState("已经是最新版本。");
            return;
        }
        String cookie = CookieManager.getInstance().getCookie("https://updates.example/api/app/download");
        // Without an "lm_session" cookie, the message reaches the user through install's catch
        // block.
        if (cookie == null || !cookie.contains("lm_session="))
            throw new Exception("请先登录");
        setState("正在下载 " + l.optString("name") + "…");
        HttpURLConnection co = (HttpURLConnection) new URL(
                "https://updates.example/api/app/download").openConnection();
        co.setConnectTimeout(15000);
        co.setReadTimeout(60000);
        co.setUseCaches(false);
        co.setRequestProperty("Cookie", cookie);
        co.setRequestProperty("User-Agent", "GalrotecApp/0.9.2-r19 (Android; update)");
        if (co.getResponseCode() != 200)
            throw new Exception("云端返回 " + co.getResponseCode());
        File apk = new File(app.getCacheDir(), "update.apk");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // If the record has no "size", total is 0 and pct stays -1, so no percentage is shown.
        long total = l.optLong("size", 0), got = 0;
        int lastPct = -1;
        try (InputStream in = co.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                md.update(b, 0, n);
                got += n;
                int pct = total > 0 ? (int) (got * 100 / total) : -1;
                // Example: with total 1000, after 250 bytes pct is 25 and 25/10 = 2 differs from
                // lastPct, so 25% is shown; the next update waits for 30%. With unknown size,
                // -1/10 is 0 in Java, so lastPct becomes 0 once and no text is set.
                if (pct / 10 != lastPct) { // 每 10% 推一次状态,免得狂刷回调
                    lastPct = pct / 10;
                    if (pct >= 0) setState("正在下载 " + l.optString("name") + "… " + pct + "%");
                }
            }
        }
        co.disconnect();
        String sha = hex(md.digest());
        if (!sha.equalsIgnoreCase(l.optString("sha256"))) {
            // The bad file is removed from the cache before the error reaches the user.
            apk.delete();
            throw new Exception("下载的安装包校验不符，请重试");
        }

        setState("下载完成，正在交给系统安装…");
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package, so the system treats it as an update of this
        // app.
        sp.setAppPackageName(app.getPackageName());
        int sid = pi.createSession(sp);
        try (PackageInstaller.Session session = pi.openSession(sid)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            } catch (Exception e) {
                // A failed copy abandons the session, so no staged data is left behind.
                session.abandon();
                throw e;
            }
            // 写入流全部关闭后才能提交
            Intent done = new Intent(app, InstallReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using sid as the request code gives each session its own PendingIntent. FLAG_MUTABLE
            // on API 31+ lets the installer add its status extras to the intent delivered to
            // InstallReceiver.
            PendingIntent cb = PendingIntent.getBroadcast(app, sid, done, flags);
            session.commit(cb.getIntentSender()); // 安装结果见 InstallReceiver
        }
        // The session already holds its own copy, so the cached file is no longer needed once
        // commit hands it off.
        apk.delete();
    }

    static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = s.read(b)) > 0) bo.write(b, 0, n);
            // Decodes all bytes at once, so a multibyte character split across two reads stays
            // intact.
            return bo.toString("UTF-8");
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // Each byte is formatted as two lowercase hex digits, with negative bytes treated as
        // unsigned, giving 64 characters for SHA-256; the caller compares case-insensitively.
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
