/*
 * Robolectric tests that drive MainActivity's JavaScript bridge as the hosted page would, then
 * check what reaches the page, the toasts, the started intents and the speech engine. Each test
 * starts from open(), which builds the activity and keeps the WebView, its Page shadow (which
 * records every script sent through evaluateJavascript), the object registered as AndroidTTSBridge
 * and the EspeakEngine shadow of the last TextToSpeech. The engine stays uninitialised until
 * ready() fires its init listener, so tests of the not-ready behaviour leave that call out.
 * Expected page output is built by status() and error(), and export() waits through
 * PageStandIn.awaitExport until an onAndroidMp3 callback has been sent.
 */
package com.pelmelia.ttsapppy;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.EspeakEngine;
import stubs.PageStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APP_URL = "https://tts-tool.example/generador-texto-a-voz-gratis-ilimitado";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * The recorded scripts are the only view these tests have of what the app told the page.
     */
    private PageStandIn.Page page;
    private MainActivity.AndroidTTSBridge bridge;
    private EspeakEngine engine;

    @Before
    public void open() {
        controller = PageStandIn.start();
        activity = controller.get();
        webView = PageStandIn.webView(activity);
        page = Shadow.extract(webView);
        // Looked up by the name the activity registered. If nothing is registered under it, this
        // is null and the assertNotNull in the first test fails.
        bridge = (MainActivity.AndroidTTSBridge) page.getJavascriptInterface("AndroidTTSBridge");
        engine = PageStandIn.engine();
    }

    /**
     * Delivers the engine's init result by hand. Until this runs, the bridge reports itself
     * unavailable and refuses to speak or export.
     */
    private void ready() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * The app must send exactly this text, guard included. For example, status("Hola") expects
     * window.onAndroidTTSStatus && window.onAndroidTTSStatus("Hola");
     */
    private static String status(String message) {
        return "window.onAndroidTTSStatus && window.onAndroidTTSStatus(" + JSONObject.quote(message) + ");";
    }

    private static String error(String message) {
        return "window.onAndroidMp3Error && window.onAndroidMp3Error(" + JSONObject.quote(message) + ");";
    }

    private String lastScript() {
        // Throws IndexOutOfBoundsException when no script has been sent yet, because size() - 1 is
        // -1.
        return page.scripts.get(page.scripts.size() - 1);
    }

    /** Exports as the page does and returns onAndroidMp3Ready's argument, or null on an error. */
    private JSONObject export(String payloadJson) throws Exception {
        // Clearing first lets awaitExport scan from index 0 for this export's callback alone.
        page.scripts.clear();
        bridge.exportMp3(payloadJson);
        PageStandIn.awaitExport(page, 0);
        String script = lastScript();
        // A status sent after an error, or a timed-out wait, leaves some other script last, which
        // counts as failure.
        if (!script.startsWith("window.onAndroidMp3Ready")) return null;
        // Cuts the JSON argument out of the call: window.onAndroidMp3Ready({"fileName":"a.mp3"});
        // gives {"fileName":"a.mp3"}.
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    private Intent nextStarted() {
        // Each call removes one intent from the queue, so repeated calls read the started
        // activities in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openingShowsTheToolWithTheBridgeAndSpanishVoice() throws Exception {
        ready();

        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertNotNull(bridge);

        assertEquals("Generador de texto a voz", activity.getTitle().toString());
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
        assertNotNull(activity.getDrawable(activity.getApplicationInfo().icon));

        assertEquals(new Locale("es", "ES"), engine.getCurrentLanguage());
        // The ready status must be the last script that init sends, after the Spanish locale is
        // set.
        assertEquals(status("Listo para crear audio desde esta app."), lastScript());
    }

    @Test
    public void isAvailableOnceTheEngineIsReady() {
        assertFalse(bridge.isAvailable());
        ready();
        assertTrue(bridge.isAvailable());
    }

    @Test
    public void engineFailureAndCallsBeforeReadyReachThePage() throws Exception {
        // Before init there are no voices, so an empty JSON array comes back.
        assertEquals("[]", bridge.getVoices());
        bridge.speak("{\"text\":\"Hola\"}");
        // contains rather than lastScript, because a status may follow the error.
        assertTrue(page.scripts.contains(error("La voz del móvil aún no está lista.")));
        assertNull(export("{\"text\":\"Hola\"}"));
        assertEquals(status("La voz del móvil aún no está lista."), lastScript());

        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(bridge.isAvailable());
        assertEquals("No se pudo iniciar la voz del móvil.", ShadowToast.getTextOfLatestToast());
        // On a failed init the error callback comes second to last and the status comes last, so
        // the order is checked as well as the text.
        assertEquals(error("No se pudo iniciar la voz del móvil."), page.scripts.get(page.scripts.size() - 2));
        assertEquals(status("No se pudo iniciar la voz del móvil."), lastScript());
    }

    @Test
    public void getVoicesListsTheEngineVoices() throws Exception {
        // The added voice needs the network. EspeakEngine.getVoices merges it with espeak-ng's own
        // voices, so the list has both kinds.
        ShadowTextToSpeech.addVoice(new Voice("red", Locale.US, Voice.QUALITY_VERY_HIGH,
                Voice.LATENCY_HIGH, true, Collections.emptySet()));
        ready();

        JSONArray voices = new JSONArray(bridge.getVoices());
        JSONObject spanish = null;
        JSONObject network = null;
        for (int i = 0; i < voices.length(); i++) {
            JSONObject v = voices.getJSONObject(i);
            // A missing name leaves the variable null, and the assertions below then throw a
            // NullPointerException.
            if (v.getString("name").equals("es")) spanish = v;
            if (v.getString("name").equals("red")) network = v;
        }
        assertEquals("es", spanish.getString("voiceURI"));
        assertEquals("es", spanish.getString("lang"));
        assertTrue(spanish.getBoolean("localService"));
        assertEquals("en-US", network.getString("lang"));
        // This voice is expected to report localService false alongside networkRequired true.
        assertFalse(network.getBoolean("localService"));
        assertTrue(network.getBoolean("networkRequired"));
        assertEquals(Voice.QUALITY_VERY_HIGH, network.getInt("quality"));
        assertEquals(Voice.LATENCY_HIGH, network.getInt("latency"));
    }

    @Test
    public void speakPlaysTheTextWithClampedRateAndPitch() {
        ready();
        // The text is trimmed, a rate of 3 is clamped down to 2.0 and a pitch of 0.1 is raised to
        // 0.35. The delta of 0 means the bounds must be exactly those floats.
        bridge.speak("{\"text\":\" Hola \",\"rate\":3,\"pitch\":0.1}");

        assertEquals("Hola", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        assertEquals(2.0f, engine.rate, 0f);
        assertEquals(0.35f, engine.pitch, 0f);
        assertTrue(page.scripts.contains(status("Reproduciendo voz...")));

        bridge.speak("{\"text\":\"" + "a".repeat(5000) + "\"}");
        // 5000 characters are cut to the first 3500 with "..." appended.
        assertEquals("a".repeat(3500) + "...", engine.getLastSpokenText());

        // Whitespace-only text is treated as empty, and the app answers with a prompt status.
        bridge.speak("{\"text\":\"  \"}");
        assertEquals(status("Escribe un texto para probar la voz."), lastScript());
    }

    @Test
    public void speakChoosesTheVoiceByNameUriQualityLanguageThenSpanish() {
        ShadowTextToSpeech.addVoice(new Voice("es-baja", new Locale("es", "ES"), Voice.QUALITY_LOW,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("es-alta", new Locale("es", "MX"), Voice.QUALITY_VERY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ready();

        // voiceName outranks voiceLang, so es-baja is used even though en-US is asked for. The
        // next call relies on espeak-ng listing a voice named en-us.
        bridge.speak("{\"text\":\"Hola\",\"voiceName\":\"es-baja\",\"voiceLang\":\"en-US\"}");
        assertEquals("es-baja", engine.voice);
        bridge.speak("{\"text\":\"Hola\",\"voiceURI\":\"en-us\"}");
        assertEquals("en-us", engine.voice);
        // es-ES picks es-alta (es-MX, very high quality) over es-baja (es-ES, low) and espeak's es
        // (normal). Among matching Spanish voices, quality counts for more than the exact country.
        bridge.speak("{\"text\":\"Hola\",\"voiceLang\":\"es-ES\"}");
        assertEquals("es-alta", engine.voice);
        // With no matching voice, the app falls back to setLanguage. EspeakEngine records that as
        // the locale's tag, xx-YY.
        bridge.speak("{\"text\":\"Hola\",\"voiceLang\":\"xx-YY\"}");
        assertEquals("xx-YY", engine.voice);
        bridge.speak("{\"text\":\"Hola\"}");
        assertEquals("es-ES", engine.voice);
    }

    @Test
    public void stopStopsTheEngine() {
        ready();
        bridge.stop();
        assertTrue(engine.isStopped());
        assertEquals(status("Reproducción detenida."), lastScript());

        page.scripts.clear();
        // The overload that takes an argument must give the same result, since the page may pass
        // one.
        bridge.stop("x");
        assertEquals(status("Reproducción detenida."), lastScript());
    }

    @Test
    public void exportSavesAnMp3InDownloads() throws Exception {
        ready();
        // The base name is lowercased, and a stamp of 8 and 6 digits is appended.
        JSONObject ready = export("{\"text\":\"Hola, esto es una prueba.\",\"fileBaseName\":\"Prueba\",\"bitrate\":128}");

        assertTrue(page.scripts.contains(status("Generando parte 1 de 1...")));
        assertTrue(page.scripts.contains(status("MP3 guardado en Descargas/GeneradorTextoAVoz.")));
        String fileName = ready.getString("fileName");
        assertTrue(fileName, fileName.matches("prueba-\\d{8}-\\d{6}\\.mp3"));
        assertEquals("Descargas/GeneradorTextoAVoz/" + fileName, ready.getString("path"));

        // Reads the saved file back through the content resolver. Anything over 1000 bytes that
        // opens with an ID3 tag is taken as a real MP3.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(ready.getString("uri")))) {
            byte[] mp3 = in.readAllBytes();
            assertTrue(mp3.length > 1000);
            assertEquals("ID3", new String(mp3, 0, 3, "US-ASCII"));
        }
    }

    @Test
    public void exportCleansTheFileName() throws Exception {
        ready();
        String text = "{\"text\":\"Hola.\",\"fileBaseName\":";

        // Accents are dropped, runs of punctuation and spaces become a single hyphen, the
        // underscore is kept and the edges are trimmed. In the JSON, \\ stands for one backslash,
        // so a\b becomes a-b. The -2 pins where the cleaned name ends and the digit stamp begins.
        assertTrue(export(text + "\" ¡Canción: ¿qué? <1=2> [a\\\\b]^c@d_e; \"}").getString("fileName")
                .startsWith("cancion-que-1-2-a-b-c-d_e-2"));
        // A name of 70 characters is cut to 60.
        assertTrue(export(text + "\"" + "x".repeat(70) + "\"}").getString("fileName")
                .startsWith("x".repeat(60) + "-2"));
        // ¿?a cleans down to just "a", which still falls back to texto-a-voz.
        assertTrue(export(text + "\"¿?a\"}").getString("fileName").startsWith("texto-a-voz-2"));
    }

    @Test
    public void exportRefusesEmptyTextAndReportsEngineFailure() throws Exception {
        // sin-voz is not an espeak-ng voice, so espeak-ng -v sin-voz fails. EspeakEngine then
        // calls onError, and the app reports the engine failure.
        ShadowTextToSpeech.addVoice(new Voice("sin-voz", new Locale("es", "ES"), Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ready();

        // Whitespace-only text is refused with a toast and no onAndroidMp3Ready.
        assertNull(export("{\"text\":\"   \"}"));
        assertEquals("Escribe un texto antes de crear el MP3.", ShadowToast.getTextOfLatestToast());

        assertNull(export("{\"text\":\"Hola\",\"voiceName\":\"sin-voz\"}"));
        assertEquals(error("Error creando el MP3: El motor TTS falló al generar audio."),
                page.scripts.get(page.scripts.size() - 2));
        assertEquals("Error creando el MP3: El motor TTS falló al generar audio.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSplitsLongTextAtSentences() throws Exception {
        ready();
        StringBuilder text = new StringBuilder();
        // Sentences 1 to 9 are 54 characters each and 10 to 63 are 55, 3456 in all. Adding
        // sentence 64 would reach 3511, so a 3500-character cap like the speak test's would split
        // right before it.
        for (int i = 1; i <= 80; i++) text.append("Frase ").append(i).append(" de un texto largo que se corta en dos partes. ");

        assertNotNull(export("{\"text\":" + JSONObject.quote(text.toString()) + "}"));
        assertTrue(page.scripts.contains(status("Generando parte 2 de 2...")));
        // The last text synthesized is the second part, so it begins with the first sentence that
        // did not fit.
        assertTrue(engine.getLastSynthesizeToFileText(), engine.getLastSynthesizeToFileText().startsWith("Frase 64 "));
    }

    @Test
    public void openDownloadsStartsTheDownloadsView() {
        bridge.openDownloads();
        bridge.openDownloads("x");
        for (int i = 0; i < 2; i++) {
            Intent intent = nextStarted();
            assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, intent.getAction());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // From here on, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, which exercises the toast fallback.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openDownloads();
        assertEquals("No se pudo abrir Descargas. Busca la carpeta Descargas/GeneradorTextoAVoz.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openLastMp3OpensTheSavedFileOrDownloads() throws Exception {
        ready();
        // With no MP3 saved yet, the Downloads view is opened instead.
        bridge.openLastMp3("x");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, nextStarted().getAction());

        JSONObject ready = export("{\"text\":\"Hola.\"}");
        bridge.openLastMp3("x");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Abrir " + ready.getString("fileName"), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps a VIEW of the saved content URI, with read permission granted so the
        // chosen app can open it.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ready.getString("uri"), view.getData().toString());
        assertEquals("audio/mpeg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Returns whether the WebView keeps the URL, checking the browser intent when it does not. */
    private boolean keeps(WebView view, String url) {
        // false means the WebView loads the URL itself. When it returns true, the app must have
        // started a browsable VIEW of that same URL; otherwise nextStarted is null and the next
        // line throws.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) return true;
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return false;
    }

    @Test
    public void linksStayInsideOnlyForTheToolsOwnPages() {
        assertTrue(keeps(webView, APP_URL));
        assertTrue(keeps(webView, "https://WWW.tts-tool.example/generador-texto-a-voz-gratis-ilimitado/ayuda?x=1"));
        // about:, javascript: and data: URLs, and a blank one, are kept.
        assertTrue(keeps(webView, "about:blank"));
        assertTrue(keeps(webView, "javascript:void(0)"));
        assertTrue(keeps(webView, "data:text/html,hola"));
        assertTrue(keeps(webView, " "));
        // A subdomain, a path that merely starts with the tool's path (-pro), other hosts and
        // mailto: all go to the browser.
        assertFalse(keeps(webView, "https://blog.tts-tool.example/generador-texto-a-voz-gratis-ilimitado"));
        assertFalse(keeps(webView, "https://tts-tool.example/generador-texto-a-voz-gratis-ilimitado-pro"));
        assertFalse(keeps(webView, "http://example.org/"));
        assertFalse(keeps(webView, "mailto:hola@example.org"));

        shadowOf(activity.getApplication()).checkActivities(true);
        // With nothing able to handle tel:, the failed start turns into a toast.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123");
        assertEquals("No se pudo abrir el enlace en el navegador.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupsAreHandedBackWithTheSameRouting() {
        // The popup comes back through the WebViewTransport and is expected to follow the same
        // link rules.
        WebView popup = PageStandIn.popup(webView);
        assertNotNull(popup);

        assertTrue(keeps(popup, APP_URL));
        assertFalse(keeps(popup, "https://example.org/"));
    }

    @Test
    public void closingShutsTheEngineDown() {
        ready();
        // Destroying the activity must stop and shut down the engine and destroy the WebView.
        controller.pause().stop().destroy();
        assertTrue(engine.isStopped());
        assertTrue(engine.isShutdown());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
