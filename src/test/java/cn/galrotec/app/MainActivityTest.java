package cn.galrotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start, shares, the inbox list, discard and sweep, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Another app's provider: a display name that needs cleaning, and the bytes of one file. */
    public static class Shared extends ContentProvider {
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { "报告/2026:Q3?.pdf" });
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After public void clear() { synchronized (Inbox.class) { Inbox.items.clear(); } }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("galrotec");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONArray settled(MainActivity.Bridge bridge) throws Exception {
        waitFor(() -> !bridge.inbox().contains("\"copying\""));
        return new JSONArray(bridge.inbox());
    }

    File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + name.length());
        File file = temp.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    static String sha256(File file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent share(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    @Test public void sharedFilesLandInTheInboxAndOwnDataIsSkipped() throws Exception {
        Shared.file = file("in-provider", 70_000);
        Robolectric.setupContentProvider(Shared.class, "other.files");
        File plain = file("notes.txt", 1234);
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.db");
        Files.write(own.toPath(), new byte[] { 1, 2, 3 });
        ActivityController<MainActivity> controller = launch(
                share(Uri.parse("content://other.files/7"), Uri.fromFile(plain), Uri.fromFile(own)));
        assertEquals("https://hub.example/", shadowOf(web(controller.get())).getLastLoadedUrl());
        assertTrue(MainActivity.inFront);

        JSONArray list = settled(bridge(controller.get()));
        assertEquals(2, list.length());
        assertEquals("2026_Q3_.pdf", list.getJSONObject(0).getString("name"));
        assertEquals(70_000, list.getJSONObject(0).getLong("size"));
        assertEquals("ready", list.getJSONObject(0).getString("state"));
        assertEquals(sha256(Shared.file), Inbox.find(list.getJSONObject(0).getString("id")).sha256);
        assertEquals("notes.txt", list.getJSONObject(1).getString("name"));
        assertEquals(1234, list.getJSONObject(1).getLong("size"));
        assertEquals(sha256(plain), Inbox.find(list.getJSONObject(1).getString("id")).sha256);
        assertEquals(0, Inbox.accept(controller.get(), new Intent(Intent.ACTION_VIEW, Uri.parse("https://hub.example/a.pdf"))));

        controller.pause();
        assertFalse(MainActivity.inFront);
    }

    @Test public void aLaterShareArrivesThroughOnNewIntent() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("[]", bridge(controller.get()).inbox());
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("later.txt", 10))));
        JSONArray list = settled(bridge(controller.get()));
        assertEquals(1, list.length());
        assertEquals("later.txt", list.getJSONObject(0).getString("name"));
    }

    @Test public void discardRemovesTheItemAndItsCopyButNotWhileUploading() throws Exception {
        ActivityController<MainActivity> controller = launch(
                share(Uri.fromFile(file("a.txt", 5)), Uri.fromFile(file("b.txt", 6))));
        MainActivity.Bridge bridge = bridge(controller.get());
        JSONArray list = settled(bridge);
        Inbox.Item kept = Inbox.find(list.getJSONObject(0).getString("id"));
        Inbox.Item gone = Inbox.find(list.getJSONObject(1).getString("id"));
        kept.state = "uploading";
        bridge.discard(kept.id);
        bridge.discard(gone.id);
        assertNotNull(Inbox.find(kept.id));
        assertTrue(kept.file.exists());
        assertEquals(null, Inbox.find(gone.id));
        assertFalse(gone.file.exists());
    }

    @Test public void leftoversAreSweptAtStart() throws Exception {
        File stale = new File(Inbox.folder(RuntimeEnvironment.getApplication()), "old-1");
        Files.write(stale.toPath(), new byte[] { 9 });
        launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(stale.exists());
    }
}
