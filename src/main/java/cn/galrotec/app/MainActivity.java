/*
 * The app's one screen: a WebView that fills it and shows the cloud's page, where the user signs
 * in. The page reaches the inbox and the updater through the galrotec JavaScript bridge, and is
 * told of every change through its galrotecChanged() function. Files shared by other apps arrive
 * in the starting intent or, while the activity runs, through onNewIntent.
 */
package cn.galrotec.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /** 窗口在前台时为 true；InstallReceiver 据此决定立即弹出安装确认还是先存起来。 */
    static volatile boolean inFront;
    private WebView web;

    /** 应用唯一的私有设置文件。 */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("galrotec", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Inbox.sweep(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Keeps the sign-in and the cloud's own links inside this WebView.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "galrotec");
        setContentView(web);
        web.loadUrl("https://hub.example/");
        // 列表或更新状态一变就通知页面（页面定义了 galrotecChanged 才调用）。
        Runnable changed = () -> runOnUiThread(() -> web.evaluateJavascript(
                "window.galrotecChanged && window.galrotecChanged()", null));
        Inbox.listener = changed;
        Updater.listener = changed;
        // A recreated activity gets the same intent again; its files are already in the inbox.
        if (saved == null) Inbox.accept(this, getIntent());
        Context app = getApplicationContext();
        new Thread(() -> Updater.maybeCheck(app, 6 * 3600), "galrotec-check").start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Inbox.accept(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        Updater.resumed(this);
    }

    @Override
    protected void onPause() {
        inFront = false;
        super.onPause();
    }

    /** 页面里的 window.galrotec：每个方法只转交给 Inbox 或 Updater。 */
    final class Bridge {
        @JavascriptInterface public String inbox() { return Inbox.list(); }
        @JavascriptInterface public void discard(String id) { Inbox.discard(id); }
        @JavascriptInterface public void send(String id, String networkId, String node, String dir, String target) { Inbox.send(id, networkId, node, dir, target); }
        @JavascriptInterface public String update() { JSONObject l = Updater.available(MainActivity.this); return l == null ? "" : l.toString(); }
        @JavascriptInterface public String updateState() { return Updater.state; }
        @JavascriptInterface public void install() { Updater.install(MainActivity.this); }
    }
}
