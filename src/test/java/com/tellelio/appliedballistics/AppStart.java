/*
 * Runs the app's launch path under Robolectric and records any network call that leaves the
 * machine. A default ProxySelector notes each URI whose host is not 127.0.0.1. Two local servers
 * are started and their URLs are written into preferences. The launcher activity is then resolved
 * through the package manager and shown, followed by the first activity it starts, if any. show
 * prints the visible texts of each screen through printTexts and saves a 1080x1920 rendering as a
 * PNG. The test ends by giving the video server time to be called and asserting that the recorded
 * list is empty.
 */
package com.tellelio.appliedballistics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telradex.common.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.servers.EulaServer;
import stubs.servers.VideoServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn test -Dtest=AppStart`. Robolectric plays the host: it starts the manifest's
 * application class and launcher activity, follows the screens that the launcher opens, prints the
 * texts that show and saves each screen as target/start-&lt;screen&gt;.png. The replacements of
 * the servers that the start calls, the EULA server and the video server, run on 127.0.0.1 and
 * the app's EULA_URL and VIDEOS_URL settings point at them; the start calls no outside host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ABMobile.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A thread-safe list, because select can be called from the catalogue's background thread
        // while the test thread reads the list at the end.
        List<String> outside = new CopyOnWriteArrayList<>();
        // java.net connections look up the default selector before connecting, so recording
        // non-loopback hosts here catches outside calls. NO_PROXY keeps every connection direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!"127.0.0.1".equals(uri.getHost())) outside.add(uri.toString());
                return List.of(Proxy.NO_PROXY);
            }

            // Failed connections are neither recorded nor retried here.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The application already exists at this point, so its podcastManager token can be handed
        // to VideoServer. Both servers are closed by the try block only after the final assertion.
        try (EulaServer eula = new EulaServer(); VideoServer videos = new VideoServer(((ABMobile) RuntimeEnvironment.getApplication()).podcastManager.getToken())) {
            // Written before any activity is built so the screens read the local URLs. commit
            // writes synchronously.
            PreferencesManager.getInstance().editPreferences().putString("EULA_URL", eula.acceptUrl())
                    .putString("VIDEOS_URL", videos.listUrl()).commit();
            Host.bindLocalServices();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) takes the first matching activity and throws if the manifest declares no
            // launcher activity.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // setup() drives the activity through create, start, resume and making it visible
            // before it is drawn.
            Activity splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            show(splash);
            // Only the first activity the splash starts is followed. If it starts none, only the
            // splash is shown.
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Runs the work posted during setup so the screen is complete before it is printed
                // and drawn.
                ShadowLooper.idleMainLooper();
                show(screen);
            }
            // the screens' catalogue request (PodcastManager.loadPodcastList) runs on its own thread
            for (int i = 0; i < 100 && videos.served.isEmpty(); i++) Thread.sleep(50);
            // Comparing against an empty list makes a failure print every outside URI.
            assertEquals(List.of(), outside);
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // EXACTLY specs fix the size regardless of the window. layout must follow measure before
        // draw, or the views have no bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name is relative to the working directory, so the target directory must exist. Two
        // screens with the same class name write to the same file.
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) throws java.io.IOException {
        // A hidden or gone view returns before its children, so a whole hidden subtree prints
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.webkit.WebView) {
            // Robolectric draws no web page: print the text of the app's own page instead.
            String url = shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
            String asset = "file:///android_asset/";
            // Only pages loaded from the app's assets are printed. A null URL or any other URL
            // prints nothing.
            if (url != null && url.startsWith(asset)) {
                try (java.io.InputStream in = view.getContext().getAssets().open(url.substring(asset.length()))) {
                    String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    // (?s) lets the head pattern span lines. For example,
                    // "<head><title>T</title></head><p>Hi\n there</p>" prints "Hi there".
                    System.out.println("  " + page.replaceAll("(?s)<head>.*?</head>", "").replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim());
                }
            }
        }
        // Buttons and edit fields are TextViews too. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
