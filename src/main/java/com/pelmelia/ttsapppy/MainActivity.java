/*
 * Wraps a web page in a WebView and lends it the phone's text-to-speech engine through a
 * JavaScript bridge, so the page can list voices, play a preview and export an MP3. Navigation is
 * filtered: only http(s) pages whose host and path pass shouldOpenInsideApp stay inside, and other
 * links and schemes go to an outside app. An export runs on its own thread. It splits the text
 * into chunks and synthesizes each chunk to a WAV file, waiting on a latch that the utterance
 * listener releases. FFmpegKit then encodes the WAVs into one MP3, which is copied into
 * Downloads/GeneradorTextoAVoz. Status, errors and the saved file reach the page through optional
 * window callbacks run on the UI thread. Bridge actions only do work after onInit has succeeded
 * and set ttsReady.
 */
package com.pelmelia.ttsapppy;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

    private static final String TAG = "TextoAVozWebAPK";
    /**
     * Loaded directly in onCreate. Later links back to the tool stay inside only while
     * shouldOpenInsideApp accepts their host and path, so a change here must be matched there.
     */
    private static final String APP_URL = "https://tts-tool.example/generador-texto-a-voz-gratis-ilimitado";

    private WebView webView;
    private TextToSpeech tts;
    /**
     * Volatile because onInit sets it on the main thread, while bridge calls and the export thread
     * read it from other threads.
     */
    private volatile boolean ttsReady = false;

    /**
     * One latch per export chunk, keyed by utterance ID. It is a concurrent map because the export
     * thread adds and removes entries while the engine's listener thread reads them.
     */
    private final Map<String, CountDownLatch> synthesisLatches = new ConcurrentHashMap<>();
    /**
     * synthesizeChunkToFile writes false here before queuing. finishLatch then overwrites it, and
     * the waiting thread reads and removes it.
     */
    private final Map<String, Boolean> synthesisErrors = new ConcurrentHashMap<>();

    /**
     * Set by notifyReady after each successful save and read by openLastSavedMp3. It is null until
     * the first export of this activity instance.
     */
    private Uri lastSavedUri = null;
    private String lastSavedFileName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets page audio start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // With multiple windows on, window.open and target="_blank" reach onCreateWindow below
        // instead of replacing the main page.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Las páginas de la herramienta se quedan dentro de la app.
        // Los enlaces externos reales se abren en el navegador externo.
        // Las ventanas emergentes (window.open, target="_blank") siguen la misma regla.
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads hand the URL to handleNavigationUrl. Returning false lets this
            // WebView load it, and true means the app already dealt with it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = null;

                if (request != null && request.getUrl() != null) {
                    url = request.getUrl().toString();
                }

                return handleNavigationUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigationUrl(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Supplies a new WebView through the transport in resultMsg. The popup's navigations
            // pass through handleNavigationUrl, so an outside link opened as a popup goes to the
            // browser. Returning true tells WebView a window was provided.
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg
            ) {
                WebView popupWebView = new WebView(MainActivity.this);

                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = null;

                        if (request != null && request.getUrl() != null) {
                            url = request.getUrl().toString();
                        }

                        return handleNavigationUrl(url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleNavigationUrl(url);
                    }
                });

                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;

                // The WebView must be set on the transport before sendToTarget, because that
                // message is what makes WebView load the popup into it.
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });

        // Exposed to the page as window.AndroidTTSBridge. Its @JavascriptInterface methods run on
        // a WebView background thread, which is why the bridge posts engine and UI work with
        // runOnUiThread.
        webView.addJavascriptInterface(new AndroidTTSBridge(), "AndroidTTSBridge");

        // The page starts loading before the engine is ready. It learns readiness from the status
        // sent in onInit or by calling isAvailable.
        webView.loadUrl(APP_URL);

        // The engine starts asynchronously and calls onInit on this activity.
        tts = new TextToSpeech(this, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
            // Spanish (Spain) is the default language until a payload picks a voice or language in
            // applyVoiceAndSettings.
            tts.setLanguage(new Locale("es", "ES"));

            // One listener serves every utterance, previews and export chunks alike. Only chunks
            // registered by synthesizeChunkToFile have a latch to release.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // Fires for every utterance, so each preview and each export chunk sends this
                    // status.
                    notifyStatus("Generando audio...");
                }

                @Override
                public void onDone(String utteranceId) {
                    finishLatch(utteranceId, false);
                }

                @Override
                public void onError(String utteranceId) {
                    // Both error overloads mark failure, so the waiting export thread throws after
                    // its latch opens.
                    finishLatch(utteranceId, true);
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    finishLatch(utteranceId, true);
                }

                // stop() and a preview's QUEUE_FLUSH end a queued or running export chunk this
                // way, which fails the export at once.
                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    finishLatch(utteranceId, true);
                }
            });

            notifyStatus("Listo para crear audio desde esta app.");
        } else {
            // ttsReady stays false, so every bridge action afterwards reports that the voice is
            // not ready.
            notifyError("No se pudo iniciar la voz del móvil.");
        }
    }

    /**
     * The flag is written before countDown, so the export thread, which reads it after await
     * returns, sees the final value. For IDs with no latch (previews, or a chunk already removed
     * after a timeout) only the flag is stored.
     */
    private void finishLatch(String utteranceId, boolean error) {
        synthesisErrors.put(utteranceId, error);

        CountDownLatch latch = synthesisLatches.get(utteranceId);
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * JSONObject.quote turns the message into a quoted JavaScript string with quotes and
     * backslashes escaped. The call is skipped when the page has not defined the callback. It may
     * be called from any thread, since the script runs on the UI thread.
     */
    private void notifyStatus(String message) {
        runOnUiThread(() ->
                webView.evaluateJavascript(
                        "window.onAndroidTTSStatus && window.onAndroidTTSStatus("
                                + JSONObject.quote(message) +
                                ");",
                        null
                )
        );
    }

    /**
     * An error shows a toast and goes to both the MP3 error callback and the status callback, so
     * the page hears about it through either handler.
     */
    private void notifyError(String message) {
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            webView.evaluateJavascript(
                    "window.onAndroidMp3Error && window.onAndroidMp3Error("
                            + JSONObject.quote(message) +
                            ");",
                    null
            );

            webView.evaluateJavascript(
                    "window.onAndroidTTSStatus && window.onAndroidTTSStatus("
                            + JSONObject.quote(message) +
                            ");",
                    null
            );
        });
    }

    /**
     * Runs on the export thread and records the URI for openLastSavedMp3. The "path" field is
     * display text built from the same folder used as RELATIVE_PATH in saveMp3ToDownloads, for
     * example Descargas/GeneradorTextoAVoz/hola-<timestamp>.mp3.
     */
    private void notifyReady(String fileName, Uri uri) {
        lastSavedUri = uri;
        lastSavedFileName = fileName;

        String json = "{"
                + "\"fileName\":" + JSONObject.quote(fileName) + ","
                + "\"uri\":" + JSONObject.quote(uri.toString()) + ","
                + "\"path\":" + JSONObject.quote("Descargas/GeneradorTextoAVoz/" + fileName)
                + "}";

        runOnUiThread(() ->
                webView.evaluateJavascript(
                        "window.onAndroidMp3Ready && window.onAndroidMp3Ready(" + json + ");",
                        null
                )
        );
    }

    /**
     * Any failure to start the downloads viewer, such as no app handling the intent, becomes a
     * toast naming the folder.
     */
    private void openDownloadsFolder() {
        runOnUiThread(() -> {
            try {
                Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(
                        this,
                        "No se pudo abrir Descargas. Busca la carpeta Descargas/GeneradorTextoAVoz.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Falls back to the downloads view when nothing has been saved yet or when starting the
     * chooser throws.
     */
    private void openLastSavedMp3() {
        runOnUiThread(() -> {
            try {
                if (lastSavedUri == null) {
                    openDownloadsFolder();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(lastSavedUri, "audio/mpeg");
                // Lets the chosen player read the content URI returned by MediaStore.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(
                        Intent.createChooser(
                                intent,
                                lastSavedFileName == null ? "Abrir MP3" : "Abrir " + lastSavedFileName
                        )
                );
            } catch (Exception e) {
                openDownloadsFolder();
            }
        });
    }

    /**
     * Returns false to let the WebView load the URL itself and true once it has been sent to an
     * outside app. A blank URL, or any exception while parsing, gives false. Examples: about:blank
     * gives false, a mailto: address goes outside and gives true, and an https link to another
     * host goes to the browser and gives true.
     */
    private boolean handleNavigationUrl(String url) {
        try {
            if (url == null || url.trim().isEmpty()) {
                return false;
            }

            Uri uri = Uri.parse(url);
            // A URL without a scheme becomes "", which falls through to the outside-app branch.
            String scheme = uri.getScheme() == null
                    ? ""
                    : uri.getScheme().toLowerCase(Locale.ROOT);

            /*
                Estos esquemas se dejan al propio WebView:
                - about:blank
                - javascript:
                - data:
            */
            if (
                    scheme.equals("about") ||
                    scheme.equals("javascript") ||
                    scheme.equals("data")
            ) {
                return false;
            }

            /*
                Si es el mismo dominio y la ruta interna de la propia app,
                se deja navegar dentro de la APK.
            */
            if (scheme.equals("http") || scheme.equals("https")) {
                // A matching page stays in the WebView, and every other http(s) page opens in the
                // browser.
                if (shouldOpenInsideApp(uri)) {
                    return false;
                }

                openUrlInExternalBrowser(uri);
                return true;
            }

            /*
                Cualquier otro esquema se abre fuera:
                - mailto:
                - tel:
                - sms:
                - geo:
                - intent:
            */
            openUrlInExternalBrowser(uri);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Host and path must both match. The host is compared in lower case, and the path is compared
     * as written, so it is case-sensitive.
     */
    private boolean shouldOpenInsideApp(Uri uri) {
        String host = uri.getHost() == null
                ? ""
                : uri.getHost().toLowerCase(Locale.ROOT);

        String path = uri.getPath() == null
                ? ""
                : uri.getPath();

        boolean sameDomain =
                host.equals("tts-tool.example") ||
                host.equals("www.tts-tool.example");

        // Accepts the exact path or anything below it after a slash. A longer path that only
        // shares the prefix, with no slash, is rejected.
        boolean ownAppPath =
                path.equals("/generador-texto-a-voz-gratis-ilimitado") ||
                path.startsWith("/generador-texto-a-voz-gratis-ilimitado/");

        return sameDomain && ownAppPath;
    }

    /**
     * Posted to the UI thread because it is called from WebView callbacks. CATEGORY_BROWSABLE
     * limits the target to apps that accept links, and no handler at all ends in a toast.
     */
    private void openUrlInExternalBrowser(Uri uri) {
        runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(
                        this,
                        "No se pudo abrir el enlace en el navegador.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // stop ends any speech, and shutdown releases the engine connection before the activity
        // goes away.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    public class AndroidTTSBridge {

        @JavascriptInterface
        public boolean isAvailable() {
            return ttsReady;
        }

        @JavascriptInterface
        public String getVoices() {
            try {
                JSONArray arr = new JSONArray();

                if (!ttsReady || tts == null) return arr.toString();

                Set<Voice> voices = tts.getVoices();
                if (voices == null) return arr.toString();

                for (Voice voice : voices) {
                    Locale loc = voice.getLocale();

                    JSONObject obj = new JSONObject();
                    obj.put("name", voice.getName());
                    obj.put("voiceURI", voice.getName());
                    // A voice with no locale gets "", so lang is always a string.
                    obj.put("lang", loc == null ? "" : loc.toLanguageTag());
                    obj.put("localService", !voice.isNetworkConnectionRequired());
                    obj.put("networkRequired", voice.isNetworkConnectionRequired());
                    obj.put("quality", voice.getQuality());
                    obj.put("latency", voice.getLatency());

                    arr.put(obj);
                }

                return arr.toString();
            } catch (Exception e) {
                return "[]";
            }
        }

        @JavascriptInterface
        public void speak(String payloadJson) {
            runOnUiThread(() -> {
                try {
                    if (!ttsReady) {
                        notifyError("La voz del móvil aún no está lista.");
                        return;
                    }

                    JSONObject p = new JSONObject(payloadJson);
                    applyVoiceAndSettings(p);

                    String text = p.optString("text", "").trim();
                    if (text.isEmpty()) {
                        notifyStatus("Escribe un texto para probar la voz.");
                        return;
                    }

                    tts.stop();

                    Bundle params = new Bundle();
                    tts.speak(
                            limitForSpeak(text),
                            TextToSpeech.QUEUE_FLUSH,
                            params,
                            "preview_" + System.currentTimeMillis()
                    );

                    notifyStatus("Reproduciendo voz...");
                } catch (Exception e) {
                    notifyError("No se pudo reproducir desde Android: " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void stop(String ignored) {
            stop();
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(() -> {
                if (tts != null) tts.stop();
                notifyStatus("Reproducción detenida.");
            });
        }

        @JavascriptInterface
        public void exportMp3(String payloadJson) {
            // Returns at once. Each call starts its own thread, and progress comes back only
            // through the window callbacks.
            new Thread(() -> exportMp3Worker(payloadJson)).start();
        }

        @JavascriptInterface
        public void openDownloads(String ignored) {
            openDownloadsFolder();
        }

        @JavascriptInterface
        public void openDownloads() {
            openDownloadsFolder();
        }

        @JavascriptInterface
        public void openLastMp3(String ignored) {
            openLastSavedMp3();
        }
    }

    /**
     * The limit is the engine maximum minus 100, capped at 3500. With a maximum of 4000 that gives
     * min(3900, 3500) = 3500, so a 5000-character text plays as its first 3500 characters plus
     * "...".
     */
    private String limitForSpeak(String text) {
        int max = Math.min(TextToSpeech.getMaxSpeechInputLength() - 100, 3500);
        if (text.length() <= max) return text;
        return text.substring(0, max) + "...";
    }

    /**
     * Rate and pitch default to 1.0 and are clamped to 0.35–2.0, so 3.0 becomes 2.0 and 0.1
     * becomes 0.35. The voice is chosen by exact name first, then by language tag, and finally
     * falls back to es-ES.
     */
    private void applyVoiceAndSettings(JSONObject p) throws Exception {
        float rate = (float) p.optDouble("rate", 1.0);
        float pitch = (float) p.optDouble("pitch", 1.0);

        tts.setSpeechRate(Math.max(0.35f, Math.min(2.0f, rate)));
        tts.setPitch(Math.max(0.35f, Math.min(2.0f, pitch)));

        String voiceName = p.optString("voiceName", "");
        String voiceURI = p.optString("voiceURI", "");
        String voiceLang = p.optString("voiceLang", "");

        Voice selected = findVoice(voiceName, voiceURI, voiceLang);

        if (selected != null) {
            tts.setVoice(selected);
        } else if (!voiceLang.isEmpty()) {
            Locale loc = Locale.forLanguageTag(voiceLang);
            tts.setLanguage(loc);
        } else {
            tts.setLanguage(new Locale("es", "ES"));
        }
    }

    /**
     * The first pass returns the first voice whose engine name equals voiceURI or voiceName, in
     * the set's iteration order. The second pass compares only the language part, so "es-MX"
     * matches any Spanish voice, and keeps the highest getQuality, with the earlier voice winning
     * ties. The result is null when nothing matches or the engine is not ready.
     */
    private Voice findVoice(String voiceName, String voiceURI, String voiceLang) {
        if (!ttsReady || tts == null || tts.getVoices() == null) return null;

        Voice best = null;

        for (Voice v : tts.getVoices()) {
            if (!voiceURI.isEmpty() && v.getName().equals(voiceURI)) return v;
            if (!voiceName.isEmpty() && v.getName().equals(voiceName)) return v;
        }

        if (!voiceLang.isEmpty()) {
            Locale target = Locale.forLanguageTag(voiceLang);

            for (Voice v : tts.getVoices()) {
                Locale l = v.getLocale();

                if (l != null && l.getLanguage().equals(target.getLanguage())) {
                    if (best == null || v.getQuality() > best.getQuality()) {
                        best = v;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Runs on its own thread. The early returns happen before any folder exists. Any exception,
     * including an interrupted wait, is logged, reported with its message, and the work folder is
     * removed.
     */
    private void exportMp3Worker(String payloadJson) {
        // This export's own work folder, once made, so that a failure deletes it as well.
        File madeDir = null;
        try {
            if (!ttsReady) {
                notifyError("La voz del móvil aún no está lista.");
                return;
            }

            JSONObject p = new JSONObject(payloadJson);

            String text = p.optString("text", "").trim();
            if (text.isEmpty()) {
                notifyError("Escribe un texto antes de crear el MP3.");
                return;
            }

            // The exception is swallowed so the latch is always counted down. The export then
            // continues with whatever settings were already in effect.
            CountDownLatch applied = new CountDownLatch(1);
            runOnUiThread(() -> {
                try {
                    applyVoiceAndSettings(p);
                } catch (Exception ignored) {
                }
                applied.countDown();
            });

            // The voice and rate are applied on the UI thread, and the first chunk is queued only
            // once that posted task has run.
            applied.await();

            String baseName = cleanFileName(p.optString("fileBaseName", "texto-a-voz"));
            // Names that clean down to fewer than two characters, for example "¡!" which becomes
            // "", get the default base name.
            if (baseName.length() < 2) baseName = "texto-a-voz";

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            String timestamp = sdf.format(new Date());
            // The timestamp has one-second resolution. Two exports with the same base name in the
            // same second get the same outName.
            String outName = baseName + "-" + timestamp + ".mp3";

            // mkdirs returns false if this folder already exists, which fails the export here.
            File workDir = new File(getCacheDir(), "tts_export_" + System.currentTimeMillis());
            if (!workDir.mkdirs()) {
                throw new Exception("No se pudo preparar la carpeta temporal.");
            }
            // Set only after creation, so failures before this point delete nothing.
            madeDir = workDir;

            // 3500 matches the preview cap in limitForSpeak, keeping each chunk within one engine
            // request.
            List<String> chunks = splitText(text, 3500);
            List<File> wavParts = new ArrayList<>();

            for (int i = 0; i < chunks.size(); i++) {
                notifyStatus("Generando parte " + (i + 1) + " de " + chunks.size() + "...");

                File wav = new File(workDir, "part_" + i + ".wav");
                // A fresh nanoTime ID per chunk keeps latch keys apart. synthesizeChunkToFile
                // blocks, so chunks are made strictly one after another and the WAVs stay in text
                // order.
                synthesizeChunkToFile(chunks.get(i), wav, "export_" + System.nanoTime());
                wavParts.add(wav);
            }

            File mp3Temp = new File(workDir, outName);

            notifyStatus("Convirtiendo a MP3...");

            boolean converted;

            // A single part skips writing the concat list.
            if (wavParts.size() == 1) {
                converted = convertSingleWavToMp3(
                        wavParts.get(0),
                        mp3Temp,
                        p.optInt("bitrate", 192)
                );
            } else {
                converted = concatAndConvertToMp3(
                        wavParts,
                        workDir,
                        mp3Temp,
                        p.optInt("bitrate", 192)
                );
            }

            // An output under 1000 bytes counts as a failed conversion even when FFmpeg reported
            // success.
            if (!converted || !mp3Temp.exists() || mp3Temp.length() < 1000) {
                throw new Exception("No se pudo convertir el audio a MP3.");
            }

            Uri savedUri = saveMp3ToDownloads(mp3Temp, outName);

            notifyStatus("MP3 guardado en Descargas/GeneradorTextoAVoz.");
            notifyReady(outName, savedUri);

            // The cache folder is removed only after the copy and the page notifications.
            deleteRecursive(workDir);

        } catch (Exception e) {
            Log.e(TAG, "exportMp3Worker error", e);
            notifyError("Error creando el MP3: " + e.getMessage());
            deleteRecursive(madeDir);
        }
    }

    /**
     * The latch and flag are registered before queuing, so an early onDone still finds them. The
     * wait lasts up to 120 seconds, and both entries are removed once it ends. The checks run in
     * order: timeout, engine error, then an output of at least 100 bytes, which rules out a bare
     * WAV header (44 bytes) or an empty file.
     */
    private void synthesizeChunkToFile(String text, File output, String utteranceId) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        synthesisLatches.put(utteranceId, latch);
        synthesisErrors.put(utteranceId, false);

        Bundle params = new Bundle();

        int queued = tts.synthesizeToFile(text, params, output, utteranceId);

        if (queued != TextToSpeech.SUCCESS) {
            throw new Exception("El motor TTS no aceptó la síntesis.");
        }

        boolean finished = latch.await(120, TimeUnit.SECONDS);

        synthesisLatches.remove(utteranceId);
        Boolean err = synthesisErrors.remove(utteranceId);

        if (!finished) {
            throw new Exception("La síntesis tardó demasiado.");
        }

        if (err != null && err) {
            throw new Exception("El motor TTS falló al generar audio.");
        }

        if (!output.exists() || output.length() < 100) {
            throw new Exception("El motor TTS no generó un archivo válido.");
        }
    }

    /**
     * -y overwrites the output and -vn drops any video stream. The bitrate is clamped to 96–320
     * kbps, so 64 becomes 96k, 500 becomes 320k and 192 stays 192k.
     */
    private boolean convertSingleWavToMp3(File wav, File mp3, int kbps) {
        String cmd =
                "-y -i " + q(wav.getAbsolutePath()) +
                " -vn -codec:a libmp3lame -b:a " + Math.max(96, Math.min(320, kbps)) + "k " +
                q(mp3.getAbsolutePath());

        return runFfmpeg(cmd);
    }

    /**
     * Writes one "file '<path>'" line per WAV, in chunk order, for FFmpeg's concat demuxer. Single
     * quotes inside a path are written as '\'' as that list syntax requires. -safe 0 lets the list
     * use absolute paths.
     */
    private boolean concatAndConvertToMp3(List<File> wavs, File workDir, File mp3, int kbps) throws Exception {
        File list = new File(workDir, "concat.txt");

        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(list)))) {
            for (File wav : wavs) {
                bw.write("file '" + wav.getAbsolutePath().replace("'", "'\\''") + "'\n");
            }
        }

        String cmd =
                "-y -f concat -safe 0 -i " + q(list.getAbsolutePath()) +
                " -vn -codec:a libmp3lame -b:a " + Math.max(96, Math.min(320, kbps)) + "k " +
                q(mp3.getAbsolutePath());

        return runFfmpeg(cmd);
    }

    /**
     * FFmpegKit.execute is synchronous, so this blocks the export thread until encoding ends.
     * Catching Throwable turns errors as well as exceptions into false.
     */
    private boolean runFfmpeg(String cmd) {
        try {
            Session session = FFmpegKit.execute(cmd);
            ReturnCode code = session.getReturnCode();
            return ReturnCode.isSuccess(code);
        } catch (Throwable t) {
            Log.e(TAG, "FFmpeg error", t);
            return false;
        }
    }

    /**
     * On Android 10 and later it inserts a MediaStore Downloads entry under GeneradorTextoAVoz and
     * streams the file into it, returning a content URI. On earlier versions it writes straight
     * into the public Downloads folder and returns a file URI. Either URI is what notifyReady and
     * openLastSavedMp3 later use.
     */
    private Uri saveMp3ToDownloads(File source, String outName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, outName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/GeneradorTextoAVoz"
            );

            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri uri = resolver.insert(collection, values);

            // insert returns null when the provider refuses the row, which stops the save before
            // any copy.
            if (uri == null) {
                throw new Exception("No se pudo crear el archivo en Descargas.");
            }

            try (OutputStream out = resolver.openOutputStream(uri);
                 FileInputStream in = new FileInputStream(source)) {

                if (out == null) {
                    throw new Exception("No se pudo abrir el archivo de salida.");
                }

                copyStream(in, out);
            }

            return uri;

        } else {
            File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "GeneradorTextoAVoz"
            );

            // Creates the folder only when missing, and fails if it can be neither found nor made.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("No se pudo crear la carpeta de Descargas.");
            }

            File dest = new File(dir, outName);

            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(dest)) {

                copyStream(in, out);
            }

            return Uri.fromFile(dest);
        }
    }

    /**
     * Copies in 8 KB blocks until read returns -1. The streams are closed by the callers'
     * try-with-resources, not here.
     */
    private void copyStream(FileInputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int len;

        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * A cut is taken at the last '.' or newline at or before maxLen, then at the last space, then
     * hard at maxLen, and a break must be at 55% of maxLen or later to count. Trace with maxLen 10
     * on "Hola mundo. Adios amigos": the '.' at index 10 gives "Hola mundo" and skips the period.
     * "Adios amigos" has its only space at 5, below 5.5, so it is hard-cut to "Adios amig" and
     * then "os".
     */
    private List<String> splitText(String text, int maxLen) {
        List<String> chunks = new ArrayList<>();
        String remaining = text.trim();

        while (remaining.length() > maxLen) {
            int cut = Math.max(
                    remaining.lastIndexOf('.', maxLen),
                    remaining.lastIndexOf('\n', maxLen)
            );

            // With maxLen 3500 this threshold is 1925, so a break earlier than that is ignored.
            if (cut < maxLen * 0.55) {
                cut = remaining.lastIndexOf(' ', maxLen);
            }

            // With no usable break in range, the chunk is cut hard at maxLen, and nothing is
            // skipped.
            int skip = 1;
            if (cut < maxLen * 0.55) {
                cut = maxLen;
                skip = 0;
            }

            chunks.add(remaining.substring(0, cut).trim());
            // The character at a found cut, the period, newline or space, is skipped, so no chunk
            // starts with it. Each chunk is therefore at most maxLen characters.
            remaining = remaining.substring(Math.min(cut + skip, remaining.length())).trim();
        }

        if (!remaining.isEmpty()) {
            chunks.add(remaining);
        }

        return chunks;
    }

    /**
     * NFD splits accented letters and the accent marks are then removed, so "Canción Única"
     * becomes "cancion unica". Runs of other characters become one dash, giving "cancion-unica",
     * and edge dashes are trimmed before the cut to 60 characters. A null input gives "".
     */
    private String cleanFileName(String input) {
        String base = Normalizer.normalize(input == null ? "" : input, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9-_]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");

        if (base.length() > 60) {
            base = base.substring(0, 60);
        }

        return base;
    }

    /**
     * Wraps the path in double quotes and escapes any inner double quote, so a path with spaces
     * stays one argument in the FFmpeg command string.
     */
    private String q(String path) {
        return "\"" + path.replace("\"", "\\\"") + "\"";
    }

    /**
     * Children are deleted before their directory, since File.delete does not remove a non-empty
     * directory. Null or missing input does nothing, and a null listFiles result skips the
     * children.
     */
    private void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;

        if (f.isDirectory()) {
            File[] children = f.listFiles();

            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
        }

        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
