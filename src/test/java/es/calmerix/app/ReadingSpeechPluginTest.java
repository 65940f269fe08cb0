/*
 * Drives the ReadingSpeech plugin the way the web reading screen does, through ReadingPage. Before
 * each test the screen opens and a "speech" listener is registered. The tests then fake the
 * package manager, the microphone dialog, recognizer callbacks and the clock with Robolectric
 * shadows. They check both call answers and the ordered events delivered to the listener. Two
 * tests call WatchdogState and ActivityGate directly with chosen timestamps, with no bridge
 * involved.
 */
package es.calmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import es.calmerix.app.ReadingSpeechPlugin.ActivityGate;
import es.calmerix.app.ReadingSpeechPlugin.WatchdogState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ReadingSpeechPluginTest {
    private ReadingPage page;
    /**
     * Callback id of the addListener call; page.data(listener) returns every event sent to it in
     * arrival order.
     */
    private String listener;

    @Before
    public void openReadingScreen() {
        page = new ReadingPage();
        listener = page.send("addListener", "{\"eventName\":\"speech\"}");
    }

    /**
     * Without this service, "available" reports false and start is rejected; the tests below rely
     * on registering both the component and its RecognitionService intent filter.
     */
    private void installRecognitionService() {
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(page.activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(page.activity.getPackageManager())
            .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * Granting in the application shadow as well keeps the plugin's later permission checks in
     * line with the result array. The results are then delivered to the activity, and settle lets
     * the pending call answer.
     */
    private void answerMicrophoneDialog(boolean granted) {
        PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        if (granted) shadowOf(page.activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        page.settle();
    }

    private String start(long session) {
        return page.send("start", "{\"sessionId\":" + session + "}");
    }

    // A session listening on a device with a recognition service and the microphone allowed.
    private ShadowSpeechRecognizer listening(long session) {
        installRecognitionService();
        // With RECORD_AUDIO already granted, start skips the dialog, so its answer is present as
        // soon as send returns.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(page.answer(start(session)).optBoolean("success"));
        // The newest shadow recognizer is the one this start created, so callbacks triggered on it
        // belong to this session.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Throws if the listener has received nothing yet.
     */
    private JSONObject lastEvent() {
        ArrayList<JSONObject> events = page.data(listener);
        return events.get(events.size() - 1);
    }

    private void assertEvent(String type, long session, String text, JSONObject event) {
        assertEquals(type, event.optString("type"));
        assertEquals(session, event.optLong("sessionId"));
        assertEquals(text, event.optString("text"));
    }

    private static void assertRejected(String message, JSONObject answer) {
        assertFalse(answer.optBoolean("success"));
        assertEquals(message, answer.optJSONObject("error").optString("message"));
    }

    /**
     * One recognition candidate under RESULTS_RECOGNITION, the shape the plugin reads for partial
     * and final text.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    @Test
    public void availableTellsWhetherTheDeviceRecognizesSpeech() {
        JSONObject without = page.answer(page.send("available", "{}")).optJSONObject("data");
        assertFalse(without.optBoolean("available"));
        assertEquals(
            "Android no tiene un servicio de reconocimiento de voz disponible. Puedes continuar sin micrófono.",
            without.optString("reason")
        );

        installRecognitionService();
        JSONObject with = page.answer(page.send("available", "{}")).optJSONObject("data");
        assertTrue(with.optBoolean("available"));
        // With a service installed, the reason is an empty string rather than absent.
        assertEquals("", with.optString("reason"));
    }

    @Test
    public void startAsksForTheMicrophoneThenListensInSpanish() {
        installRecognitionService();
        String call = start(3);
        // No answer yet: the call waits on the permission dialog that start opened.
        assertNull(page.answer(call));
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);

        answerMicrophoneDialog(true);
        assertTrue(page.answer(call).optBoolean("success"));
        Intent intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("es-ES", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
    }

    @Test
    public void startIsRejectedWithoutMicrophoneServiceOrVisibleScreen() {
        // Each rejection is reached with the earlier conditions met. The permission dialog comes
        // before the service check, since session 1 is denied with no service installed. Session 2
        // has permission but no service. Session 3 has both but the activity is paused.
        String denied = start(1);
        answerMicrophoneDialog(false);
        assertRejected("Permiso de micrófono denegado", page.answer(denied));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertRejected("No hay un servicio de reconocimiento instalado", page.answer(start(2)));

        installRecognitionService();
        page.controller.pause();
        page.settle();
        assertRejected("La lectura debe estar visible para usar el micrófono", page.answer(start(3)));
    }

    @Test
    public void speechEventsFollowTheRecognizer() {
        ShadowSpeechRecognizer recognizer = listening(5);
        recognizer.triggerOnReadyForSpeech(new Bundle());
        page.settle();
        assertEvent("ready", 5, "", lastEvent());
        // Leading and trailing spaces are trimmed, so "  hola mundo " is sent as "hola mundo".
        recognizer.triggerOnPartialResults(results("  hola mundo "));
        page.settle();
        assertEvent("partial", 5, "hola mundo", lastEvent());
        recognizer.triggerOnEndOfSpeech();
        page.settle();
        assertEvent("end", 5, "", lastEvent());
        recognizer.triggerOnResults(results("hola mundo feliz"));
        page.settle();
        assertEvent("final", 5, "hola mundo feliz", lastEvent());

        recognizer = listening(6);
        recognizer.triggerOnPartialResults(results("el gato"));
        // Both callbacks run before one settle. The error event keeps the last partial text and
        // carries the recognizer's error code.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        page.settle();
        assertEvent("error", 6, "el gato", lastEvent());
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, lastEvent().optInt("code"));
    }

    @Test
    public void stopReleasesTheMicrophoneWithAStoppedEvent() {
        ShadowSpeechRecognizer recognizer = listening(8);
        // No settle is needed here because send settles, delivering the partial before stop runs.
        recognizer.triggerOnPartialResults(results("uno dos"));
        assertTrue(page.answer(page.send("stop", "{}")).optBoolean("success"));
        assertEvent("stopped", 8, "uno dos", lastEvent());
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void cancelStartRejectsOnlyTheStartOfItsSession() {
        String waiting = start(9);
        // A cancelStart for another session still succeeds but leaves session 9's start waiting.
        assertTrue(page.answer(page.send("cancelStart", "{\"sessionId\":10}")).optBoolean("success"));
        assertNull(page.answer(waiting));

        page.send("cancelStart", "{\"sessionId\":9}");
        assertRejected("Inicio de micrófono cancelado", page.answer(waiting));
    }

    @Test
    public void finishResolvesWithTheSessionsLastText() {
        ShadowSpeechRecognizer recognizer = listening(11);
        String finish = page.send("finish", "{}");
        // finish stays pending while the recognizer may still deliver final results.
        assertNull(page.answer(finish));
        recognizer.triggerOnResults(results("la casa"));
        page.settle();
        assertEquals("la casa", page.answer(finish).optJSONObject("data").optString("text"));

        recognizer = listening(12);
        recognizer.triggerOnPartialResults(results("el perro"));
        finish = page.send("finish", "{}");
        // With only partial text, finish waits 1800 ms: at 1799 it is still null, and one more
        // millisecond resolves it with the partial text and session 12.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1799));
        page.settle();
        assertNull(page.answer(finish));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        page.settle();
        JSONObject finished = page.answer(finish).optJSONObject("data");
        assertEquals(12, finished.optLong("sessionId"));
        assertEquals("el perro", finished.optString("text"));

        // With no session running, finish answers at once with the last session's id and text.
        JSONObject idle = page.answer(page.send("finish", "{}")).optJSONObject("data");
        assertEquals(12, idle.optLong("sessionId"));
        assertEquals("el perro", idle.optString("text"));
    }

    @Test
    public void backgroundReleasesTheMicrophoneAndAStartGrantedThereBeginsOnResume() {
        installRecognitionService();
        String call = start(13);
        page.controller.pause();
        page.settle();
        // A grant that arrives while paused does not start listening; the call stays pending.
        answerMicrophoneDialog(true);
        assertNull(page.answer(call));

        // Resuming starts the granted session and only then answers the call.
        page.controller.resume();
        page.settle();
        assertTrue(page.answer(call).optBoolean("success"));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // Going to the background stops the session with a "stopped" event, which has empty text
        // because nothing was heard, and destroys the recognizer.
        page.controller.pause();
        page.settle();
        assertEvent("stopped", 13, "", lastEvent());
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void watchdogReportsARecognizerThatStoppedAnswering() {
        listening(15);
        // A recognizer that never calls back is reported after 15 s with code 1001.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        page.settle();
        assertEvent("error", 15, "", lastEvent());
        assertEquals(1001, lastEvent().optInt("code"));

        // Once ready, silence is allowed for 60 s before an ERROR_SPEECH_TIMEOUT event.
        listening(16).triggerOnReadyForSpeech(new Bundle());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        page.settle();
        assertEvent("error", 16, "", lastEvent());
        assertEquals(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, lastEvent().optInt("code"));
    }

    @Test
    public void watchdogLimitsFollowTheRecognizersState() {
        // Started at 0, the state stalls at 15 000. Once ready with lastCallback 1 000, it stalls
        // at 61 000, which is 60 s after that callback. While speaking the limit drops to 31 000,
        // 30 s after it. With endedAt 2 000, it stalls at 10 000.
        WatchdogState state = new WatchdogState(0);
        assertFalse(state.stalled(14_999));
        assertTrue(state.stalled(15_000));
        state.ready = true;
        state.lastCallback = 1_000;
        assertFalse(state.stalled(60_999));
        assertTrue(state.stalled(61_000));
        state.speaking = true;
        assertFalse(state.stalled(30_999));
        assertTrue(state.stalled(31_000));
        state.endedAt = 2_000;
        assertFalse(state.stalled(9_999));
        assertTrue(state.stalled(10_000));
    }

    @Test
    public void activityNeedsConfirmedSustainedLoudnessAndIsNotRepeatedWithin120Ms() {
        ActivityGate gate = new ActivityGate();
        // Loud samples at 0 and 200 return true and the one at 100, within 120 ms, returns false,
        // yet active stays false without confirmSpeech.
        assertTrue(gate.sample(20f, 0));
        assertFalse(gate.sample(20f, 100));
        assertTrue(gate.sample(20f, 200));
        assertFalse(gate.active);

        // After confirmation, quiet samples keep the gate active through 699 and end it at 700,
        // 400 ms after the confirmed time, and that sample returns true.
        gate.confirmSpeech(300);
        assertTrue(gate.sample(0f, 300));
        assertFalse(gate.sample(0f, 400));
        gate.sample(0f, 699);
        assertTrue(gate.active);
        assertTrue(gate.sample(0f, 700));
        assertFalse(gate.active);

        // Loud samples at 1 000, 1 050 and 1 100 are not enough; the one at 1 160 turns the gate
        // active.
        gate.sample(20f, 1_000);
        gate.sample(20f, 1_050);
        gate.sample(20f, 1_100);
        assertFalse(gate.active);
        assertTrue(gate.sample(20f, 1_160));
        assertTrue(gate.active);

        // After quiet at 1 200 and 1 600, loud samples at 1 700 and 1 900 leave it inactive, and
        // the one at 1 910, only 10 ms later, activates it.
        gate.sample(0f, 1_200);
        gate.sample(0f, 1_600);
        gate.sample(20f, 1_700);
        gate.sample(20f, 1_900);
        assertFalse(gate.active);
        gate.sample(20f, 1_910);
        assertTrue(gate.active);
    }
}
