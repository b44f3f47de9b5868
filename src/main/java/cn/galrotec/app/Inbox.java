/*
 * Keeps an in-memory list of files handed over by other apps and copies each one into cache/inbox
 * on its own thread, hashing it with SHA-256. Each copy is later uploaded to the cloud in
 * resumable chunks, authenticated with the WebView login cookie, and the client then polls until
 * the server reports that the file has been written. An item moves from copying to ready or
 * failed, then to uploading, delivering, and finally done or failed. All changes to items happen
 * under the Inbox.class monitor, which the static synchronized methods also hold. After every
 * visible change, changed() notifies listener from whichever thread made it.
 */
package cn.galrotec.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Inbox {
    /**
     * Guarded by Inbox.class. Read and mutate it only inside synchronized blocks or synchronized
     * methods.
     */
    static final List<Item> items = new ArrayList<>();
    /**
     * Appended to each id so that two items created in the same millisecond still get distinct
     * ids.
     */
    private static int seq;
    static volatile Runnable listener;

    /**
     * The listener is read once into a local, so clearing it concurrently cannot cause a null
     * call. It runs on the caller's thread, often a background one.
     */
    static void changed() { Runnable l = listener; if (l != null) l.run(); }

    static File folder(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "inbox");
        dir.mkdirs();
        return dir;
    }

    /** 列表为空时清掉目录里残留的文件。 */
    static synchronized void sweep(Context ctx) {
        // Runs only while the list is empty, so the files of live items are never removed.
        if (!items.isEmpty()) return;
        File[] stale = folder(ctx).listFiles();
        if (stale != null) for (File f : stale) f.delete();
    }

    /** 收下系统交来的文件，逐个复制进自己的目录。返回收到的个数（0=不是文件投递）。 */
    static int accept(Context ctx, Intent intent) {
        if (intent == null || intent.getAction() == null) return 0;
        List<Uri> uris = new ArrayList<>();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            uris.add(intent.getData());
        }
        if (Intent.ACTION_SEND.equals(action)) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        ClipData clip = intent.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri != null && !uris.contains(uri)) uris.add(uri);
        }
        Context app = ctx.getApplicationContext();
        int got = 0;
        for (Uri uri : uris) {
            if (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme())) continue;
            // File URIs that resolve inside this app's own data directory are skipped. Paths that
            // cannot be resolved are skipped too.
            if ("file".equals(uri.getScheme()) && insideDataDir(ctx, uri)) continue;
            Item item;
            synchronized (Inbox.class) {
                // The id is the current time in base 36, then a dash and the sequence number, for
                // example "<millis36>-3". It also becomes the file name in the inbox folder.
                item = new Item(Long.toString(System.currentTimeMillis(), 36) + "-" + (++seq),
                        displayName(ctx, uri));
                items.add(item);
            }
            // Only the application context is captured, so the copy thread holds no reference to
            // the passed context.
            new Thread(() -> copy(app, uri, item), "galrotec-inbox").start();
            got++;
        }
        changed();
        return got;
    }

    /** file:// 地址解析后若落在本应用自己的数据目录里，返回 true。 */
    private static boolean insideDataDir(Context ctx, Uri uri) {
        String path = uri.getPath();
        if (path == null) return true;
        try {
            String canonical = new File(path).getCanonicalPath();
            String data = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath();
            // Canonical paths resolve ".." and symlinks. The added separator stops a directory
            // such as /d/app2 from matching a data directory of /d/app.
            return canonical.equals(data) || canonical.startsWith(data + File.separator);
        } catch (IOException exception) {
            return true;
        }
    }

    private static String displayName(Context ctx, Uri uri) {
        String name = null;
        try (Cursor cursor = ctx.getContentResolver().query(uri,
                new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // Providers that fail the query or lack the column fall back to the last path segment,
            // then to a fixed name.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        } catch (Exception ignored) { }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "文件";
        // Keeps only the part after the last '/' and replaces backslash, colon, * ? " < > | and
        // control characters with '_'. For example, "a/b:c?.txt" becomes "b_c_.txt".
        name = name.substring(name.lastIndexOf('/') + 1)
                .replaceAll("[\\\\:*?\"<>|\\x00-\\x1f]", "_").trim();
        return name.isEmpty() ? "文件" : name;
    }

    private static void copy(Context ctx, Uri uri, Item item) {
        File target = new File(folder(ctx), item.id);
        try {
            long total = 0;
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(target)) {
                if (in == null) throw new Exception("对方应用没有给出文件内容");
                byte[] buf = new byte[65536];
                // Size and hash are taken from the bytes actually read, not from any size the
                // provider reports.
                for (int n; (n = in.read(buf)) > 0;) { out.write(buf, 0, n); sha.update(buf, 0, n); total += n; }
            }
            // state is written last, after file, size and hash, so a reader that sees "ready" also
            // finds those fields set.
            item.file = target;
            item.size = total;
            item.sha256 = hex(sha.digest());
            item.state = "ready";
        } catch (Exception exception) {
            target.delete();
            item.state = "failed";
            item.error = "读取文件失败：" + exception.getMessage();
        }
        // If the item was discarded while copying, discard saw file still null and could not
        // delete it, so the finished copy is removed here.
        if (find(item.id) == null) target.delete();   // 复制中途被清掉的，留下的也要清
        changed();
    }

    /** 待发送列表（JSON），含完成项。 */
    static String list() {
        JSONArray array = new JSONArray();
        synchronized (Inbox.class) {
            for (Item item : items) {
                try {
                    array.put(new JSONObject().put("id", item.id).put("name", item.name)
                            .put("size", item.size).put("sent", item.sent)
                            .put("state", item.state).put("error", item.error)
                            .put("path", item.path).put("target", item.target));
                } catch (Exception ignored) { }
            }
        }
        return array.toString();
    }

    static synchronized Item find(String id) {
        for (Item item : items) if (item.id.equals(id)) return item;
        return null;
    }

    static void discard(String id) {
        Item item = find(id);
        // Items that are uploading or delivering cannot be discarded. Items still copying can, and
        // copy() cleans up after them.
        if (item == null || "uploading".equals(item.state) || "delivering".equals(item.state)) return;
        synchronized (Inbox.class) { items.remove(item); }
        if (item.file != null) item.file.delete();
        changed();
    }

    /** 发出去：在后台线程上传到云端。 */
    static void send(String id, String networkId, String node, String dir, String target) {
        Item item = find(id);
        if (item == null || item.file == null) return;
        if (!"ready".equals(item.state) && !"failed".equals(item.state)) return;
        item.state = "uploading";
        item.sent = 0;
        item.error = "";
        item.target = target == null ? "" : target;
        changed();
        new Thread(() -> {
            try { upload(item, networkId, node, dir); }
            catch (Exception exception) {
                item.state = "failed";
                item.error = exception.getMessage() == null ? exception.toString() : exception.getMessage();
            }
            changed();
        }, "galrotec-send").start();
    }

    private static void upload(Item item, String networkId, String node, String dir) throws Exception {
        String base = "/api/networks/" + networkId;
        JSONObject start = call(base + "/file-start", new JSONObject()
                .put("node", node).put("dir", dir).put("name", item.name)
                .put("size", item.size).put("sha256", item.sha256).toString().getBytes("UTF-8"),
                "application/json");
        String id = start.getString("id");
        // Honours the server's chunk size but never below 64 KiB; a reply of 4096 becomes 65536,
        // and a missing value gives 1 MiB. received lets an earlier partial upload resume.
        int chunk = Math.max(65536, start.optInt("chunk", 1 << 20));
        long offset = start.optLong("received", 0);
        byte[] buffer = new byte[chunk];
        int streak = 0;
        try (RandomAccessFile file = new RandomAccessFile(item.file, "r")) {
            while (offset < item.size) {
                // The file is seeked on every pass because the next offset comes from the server's
                // reply, not from how much was sent.
                file.seek(offset);
                int want = (int) Math.min(chunk, item.size - offset);
                int got = file.read(buffer, 0, want);
                // A full chunk reuses the buffer; the shorter last chunk is copied to its exact
                // length.
                byte[] data = got == chunk ? buffer : Arrays.copyOf(buffer, got);
                try {
                    JSONObject body = call("/api/files/chunk?id=" + URLEncoder.encode(id, "UTF-8")
                            + "&offset=" + offset, data, "application/octet-stream");
                    offset = body.getLong("received");
                    streak = 0;
                } catch (IOException network) {
                    // 单块失败不放弃，稍等后重试；连续超过 5 次才放弃。
                    if (++streak > 5) throw new Exception("网络中断，请重试");
                    Thread.sleep(1500L * streak);
                }
                item.sent = offset;
                changed();
            }
        }
        item.state = "delivering";
        changed();
        byte[] finishBody = new JSONObject().put("id", id).toString().getBytes("UTF-8");
        JSONObject result = call(base + "/file-finish", finishBody, "application/json");
        // 最多等 15 分钟云端写完。
        long deadline = System.currentTimeMillis() + 15L * 60 * 1000;
        // Polls file-status every 1.2 s with the same id body until the state is done or failed.
        while (!"done".equals(result.optString("state")) && !"failed".equals(result.optString("state"))) {
            if (System.currentTimeMillis() > deadline)
                throw new Exception("云端枢纽长时间没有写完，请稍后在目录里查看");
            Thread.sleep(1200);
            result = call(base + "/file-status", finishBody, "application/json");
        }
        if ("failed".equals(result.optString("state")))
            throw new Exception("写入目录失败：" + result.optString("error"));
        item.path = result.optString("path");
        item.state = "done";
        // The local copy is deleted only after the server reports done, so a failed upload can
        // still be retried.
        if (item.file != null) { item.file.delete(); item.file = null; }
    }

    /** 借用 WebView 的登录 Cookie 调用云端接口。 */
    private static JSONObject call(String path, byte[] body, String type) throws Exception {
        String cookie = CookieManager.getInstance().getCookie("https://hub.example/api/");
        if (cookie == null || !cookie.contains("lm_session=")) throw new Exception("请先登录");
        HttpURLConnection http = (HttpURLConnection) new URL("https://hub.example" + path).openConnection();
        try {
            http.setConnectTimeout(15_000);
            http.setReadTimeout(120_000);
            http.setUseCaches(false);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setFixedLengthStreamingMode(body.length);   // 已知长度直接写，省掉分块编码
            http.setRequestProperty("Cookie", cookie);
            http.setRequestProperty("X-Galrotec", "1");
            http.setRequestProperty("Content-Type", type);
            http.setRequestProperty("User-Agent", "GalrotecApp/0.9.2-r19 (Android; files)");
            try (OutputStream out = http.getOutputStream()) { out.write(body); }
            int status = http.getResponseCode();
            // Gateway errors are raised as IOException so the chunk loop in upload retries them.
            if (status == 502 || status == 503 || status == 504) throw new IOException("云端返回 " + status);
            InputStream stream = status < 400 ? http.getInputStream() : http.getErrorStream();
            JSONObject reply;
            // An unreadable or non-JSON body is treated as an empty object instead of failing.
            try { reply = new JSONObject(stream == null ? "{}" : Updater.read(stream)); }
            catch (Exception ignored) { reply = new JSONObject(); }
            // Prefers the server's "error" field, falling back to the status code.
            if (status >= 400) throw new Exception(reply.optString("error", "云端返回 " + status));
            return reply;
        } finally { http.disconnect(); }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a negative byte as its unsigned value, giving two lowercase digits per byte,
        // so a SHA-256 digest becomes 64 characters.
        for (byte value : data) sb.append(String.format("%02x", value));
        return sb.toString();
    }

    /**
     * The volatile fields are shared between the copy and upload threads and the list readers.
     * file is plain and is written before state.
     */
    static final class Item {
        final String id, name;
        File file;
        volatile long size, sent;
        volatile String state = "copying", error = "", sha256 = "", path = "", target = "";
        Item(String id, String name) { this.id = id; this.name = name; }
    }
}
