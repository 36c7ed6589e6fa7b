// Stand-in for the web tool's page, whose server can't be had here, and for the phone that hosts
// the app: it starts MainActivity in Robolectric, completes the speech engine's init, makes the
// page's calls from the file that -Dcalls names, one a line, and prints what comes back.
package stubs;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelmelia.ttsapppy.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageStandIn {

    /** The page's side of the WebView: every script the app sends it, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Each script is appended here, in the order sent, before the stock shadow handles it.
            // The real WebView runs scripts in a page, but here the tests and play() only read
            // them back as strings.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The phone's part: Downloads served by Robolectric's FakeMediaProvider, whose files land in
     * target/<RELATIVE_PATH>/, and MainActivity created. The engine's init is left to the caller.
     */
    public static ActivityController<MainActivity> start() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target").toAbsolutePath());
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static EspeakEngine engine() {
        return Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** window.open: the chrome client's onCreateWindow, and the popup it hands back through the transport. */
    public static WebView popup(WebView webView) {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        // A chrome client that declines the window makes this return null rather than a WebView.
        if (!shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message)) return null;
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    /** Runs the main looper until the export begun when the page had `from` scripts has ended. */
    public static void awaitExport(Page page, int from) throws InterruptedException {
        for (int i = 0; i < 6000 && page.scripts.subList(from, page.scripts.size()).stream()
                .noneMatch(s -> s.startsWith("window.onAndroidMp3")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void play() throws Exception {
        ActivityController<MainActivity> controller = start();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainActivity activity = controller.get();
        WebView webView = webView(activity);
        Page page = Shadow.extract(webView);
        Object bridge = page.getJavascriptInterface("AndroidTTSBridge");
        long startedAt = System.currentTimeMillis();
        int scripts = 0;
        int toasts = 0;

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String[] call = line.trim().split(" ", 2);
            String arg = call.length > 1 ? call[1] : null;

            if (call[0].equals("link") || call[0].equals("popup")) {
                WebView view = webView;
                if (call[0].equals("popup")) view = popup(webView);
                boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, arg);
                System.out.println("  WebView keeps the page: " + !handled);
            } else {
                Method method = null;
                for (Method candidate : bridge.getClass().getMethods()) {
                    if (candidate.getName().equals(call[0])
                            && (method == null || candidate.getParameterCount() == (arg == null ? 0 : 1))) {
                        method = candidate;
                    }
                }
                Object result = method.getParameterCount() == 0 ? method.invoke(bridge) : method.invoke(bridge, arg);
                if (method.getReturnType() != void.class) System.out.println("  returned: " + result);
                if (call[0].equals("exportMp3")) awaitExport(page, scripts);
            }
            ShadowLooper.idleMainLooper();

            for (; scripts < page.scripts.size(); scripts++) System.out.println("  script: " + page.scripts.get(scripts));
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + started.getAction() + " " + started.toUri(0));
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                if (inner != null) System.out.println("  chooser of: " + inner.getAction() + " " + inner.toUri(0));
            }
        }
        File[] saved = new File("target/Download/GeneradorTextoAVoz").listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            if (file.lastModified() >= startedAt) System.out.println("saved: " + file.getPath() + " (" + file.length() + " bytes)");
        }

        controller.pause().stop().destroy();
        System.out.println("engine shut down: " + engine().isShutdown());
    }
}
