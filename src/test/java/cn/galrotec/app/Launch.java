package cn.galrotec.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric playing the device (see README.md): the cloud
 * stand-in (stubs/Cloud.java) is started with an update package, MainActivity is launched with the
 * files named in -Dfiles shared to it (SEND_MULTIPLE), and what the app then holds is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : System.getProperty("files", "").trim().split("\\s+"))
            if (!name.isEmpty()) uris.add(Uri.fromFile(new File(name).getAbsoluteFile()));
        CloudTest.writePackage(300_000, 1);
        CloudTest.cloud(90300);
        try {
            MainActivity activity = MainActivityTest.launch(MainActivityTest.share(uris.toArray(new Uri[0]))).get();
            System.out.println("页面：" + shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
            System.out.println("待发送：" + MainActivityTest.settled(MainActivityTest.bridge(activity)));
            CloudTest.join("galrotec-check");
            System.out.println("可用更新：" + Updater.available(activity));
        } finally { CloudTest.stop(); }
    }
}
