/*
 * Exposes the platform speech recognizer to the web layer as a plugin with available, start, stop,
 * cancelStart and finish calls, reporting progress through "speech" events tagged with the
 * caller's sessionId. Each call and lifecycle hook posts its work to the main-thread handler, so
 * the shared fields are only read and written on that thread. A start may wait in pendingStart for
 * the microphone permission or for the activity to return to the foreground, and then beginPending
 * creates the recognizer, its listener and a watchdog. The generation counter ties the listener
 * and watchdog to one recognizer: dispose increments it, so late callbacks from a released
 * recognizer are ignored. The finish call waits for results, bounded by a timeout.
 */
package es.calmerix.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "ReadingSpeech",
    permissions = @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)
)
public class ReadingSpeechPlugin extends Plugin {
    /**
     * Error code the watchdog reports for a stall, except when the recognizer became ready and
     * never heard speech.
     */
    private static final int ERROR_STALLED = 1001;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Finish calls waiting for the current session to end; dispose resolves all of them with the
     * same session and text.
     */
    private final ArrayList<PluginCall> pendingFinishes = new ArrayList<>();

    private SpeechRecognizer recognizer;
    /**
     * The start call held during a permission request or while in the background; a newer start,
     * cancel or stop rejects it.
     */
    private PluginCall pendingStart;
    private Runnable watchdog;
    private Runnable finishTimeout;
    private long sessionId;
    /**
     * Session captured when the first finish call is queued, and reported by dispose to every
     * waiting finish.
     */
    private long finishingSession;
    /**
     * Incremented on each recognizer start and each dispose; a listener or watchdog whose token
     * differs is stale.
     */
    private int generation;
    private String lastPartial = "";
    private boolean speechEnded;
    /**
     * While true, beginPending does nothing and a pause keeps the pending start, so the permission
     * result can resume it.
     */
    private boolean requestingPermission;
    private boolean foreground = true;
    private boolean destroyed;

    @PluginMethod
    public void available(PluginCall call) {
        main.post(() -> {
            boolean available = recognitionAvailable();
            JSObject response = new JSObject();
            response.put("available", available);
            response.put("reason", available
                ? ""
                : "Android no tiene un servicio de reconocimiento de voz disponible. Puedes continuar sin micrófono.");
            call.resolve(response);
        });
    }

    private boolean recognitionAvailable() {
        try {
            // Any runtime failure of the availability check counts as unavailable, as does a
            // destroyed plugin.
            return !destroyed && SpeechRecognizer.isRecognitionAvailable(getContext());
        } catch (RuntimeException error) {
            return false;
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        main.post(() -> {
            // Rejects any waiting start and releases any running recognizer first, so at most one
            // session exists at a time.
            cancelPendingStart();
            dispose();
            if (destroyed || !foreground) {
                call.reject("La lectura debe estar visible para usar el micrófono");
                return;
            }
            pendingStart = call;
            // Without the permission the start waits; permissionResult continues it when the
            // request finishes.
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                requestingPermission = true;
                requestPermissionForAlias("microphone", call, "permissionResult");
                return;
            }
            beginPending();
        });
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        main.post(() -> {
            // A result for a call that was cancelled or replaced by a newer start is ignored.
            if (pendingStart != call) return;
            requestingPermission = false;
            PermissionState state = getPermissionState("microphone");
            if (state != PermissionState.GRANTED) {
                pendingStart = null;
                call.reject("Permiso de micrófono denegado");
                return;
            }
            // In the background the start stays pending and handleOnResume begins it.
            if (foreground) beginPending();
        });
    }

    private void beginPending() {
        PluginCall call = pendingStart;
        if (call == null || destroyed || !foreground || requestingPermission) return;
        pendingStart = null;
        if (!recognitionAvailable()) {
            call.reject("No hay un servicio de reconocimiento instalado");
            return;
        }
        // Missing sessionId defaults to 0; this value is attached to every event of the session.
        long currentSession = call.getData().optLong("sessionId", 0);
        sessionId = currentSession;
        lastPartial = "";
        speechEnded = false;
        // The listener and watchdog capture this token and compare it with generation before
        // acting.
        int token = ++generation;
        ActivityGate activity = new ActivityGate();
        WatchdogState health = new WatchdogState(SystemClock.elapsedRealtime());

        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new RecognitionListener() {
                private boolean current() {
                    return token == generation && recognizer != null;
                }

                // Records the time of the latest callback, which the watchdog uses to detect
                // silence.
                private long touch() {
                    long now = SystemClock.elapsedRealtime();
                    health.lastCallback = now;
                    return now;
                }

                @Override public void onReadyForSpeech(Bundle params) {
                    // endedAt below zero means end of speech has not been reported; later ready or
                    // speaking callbacks are dropped.
                    if (current() && health.endedAt < 0) {
                        touch();
                        health.ready = true;
                        emit("ready", currentSession, "", 0, false, null);
                    }
                }

                @Override public void onBeginningOfSpeech() {
                    if (current() && health.endedAt < 0) {
                        long now = touch();
                        health.speaking = true;
                        activity.confirmSpeech(now);
                        emit("speaking", currentSession, "", 0, true, null);
                    }
                }

                @Override public void onRmsChanged(float rmsdB) {
                    if (current()) {
                        long now = touch();
                        // Late or invalid levels still refresh the watchdog but are not fed to the
                        // activity gate.
                        if (health.endedAt >= 0 || Float.isNaN(rmsdB) || Float.isInfinite(rmsdB)) return;
                        // The gate throttles level events to one per 120 ms unless the active
                        // state changes.
                        if (activity.sample(rmsdB, now)) {
                            emit("activity", currentSession, "", 0, activity.active, (double) rmsdB);
                        }
                    }
                }

                @Override public void onBufferReceived(byte[] buffer) { if (current()) touch(); }

                @Override public void onEndOfSpeech() {
                    if (current() && health.endedAt < 0) {
                        // Setting endedAt starts the 8 s limit for results to arrive.
                        health.endedAt = touch();
                        speechEnded = true;
                        activity.endSpeech();
                        emit("end", currentSession, "", 0, false, null);
                    }
                }

                @Override public void onError(int error) {
                    if (!current()) return;
                    // The error event carries the last partial text so already recognized words
                    // are not lost.
                    emit("error", currentSession, lastPartial, error, false, null);
                    dispose();
                }

                @Override public void onResults(Bundle results) {
                    if (!current()) return;
                    String best = firstMatch(results);
                    // An empty final result keeps the last partial text as the answer.
                    if (!best.isEmpty()) lastPartial = best;
                    emit("final", currentSession, lastPartial, 0, false, null);
                    dispose();
                }

                @Override public void onPartialResults(Bundle partialResults) {
                    if (!current()) return;
                    long now = touch();
                    String text = firstMatch(partialResults);
                    if (text.isEmpty()) return;
                    // A partial identical to the previous one does not reconfirm speech.
                    boolean repeatedResult = text.equals(lastPartial);
                    lastPartial = text;
                    health.speaking = true;
                    if (!repeatedResult && health.endedAt < 0) activity.confirmSpeech(now);
                    // A null active value leaves the field out of the payload.
                    emit("partial", currentSession, text, 0, null, null);
                }

                @Override public void onEvent(int eventType, Bundle params) { if (current()) touch(); }
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Asks for free-form Spanish speech with partial results and only the best hypothesis.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizer.startListening(intent);

            // Checks every second whether recognizer callbacks have stopped arriving
            // (limits in WatchdogState.stalled) and reports a stall as an error.
            watchdog = new Runnable() {
                @Override public void run() {
                    if (token != generation || recognizer == null) return;
                    if (health.stalled(SystemClock.elapsedRealtime())) {
                        // Ready without speech is reported as a speech timeout; any other stall
                        // uses ERROR_STALLED.
                        int error = health.ready && !health.speaking
                            ? SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                            : ERROR_STALLED;
                        emit("error", currentSession, lastPartial, error, false, null);
                        dispose();
                        return;
                    }
                    // The check reschedules itself until a stall is found or the token goes stale.
                    main.postDelayed(this, 1000);
                }
            };
            main.postDelayed(watchdog, 1000);
            // The call resolves once listening starts; results arrive later as events.
            call.resolve();
        } catch (Exception error) {
            dispose();
            call.reject("No se puede iniciar el reconocimiento");
        }
    }

    /**
     * Returns the trimmed top hypothesis, or "" when the bundle, list or first entry is missing.
     */
    private static String firstMatch(Bundle bundle) {
        if (bundle == null) return "";
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty() || matches.get(0) == null) return "";
        return matches.get(0).trim();
    }

    private void emit(
        String type,
        long session,
        String text,
        int code,
        Boolean active,
        Double level
    ) {
        JSObject payload = new JSObject();
        payload.put("type", type);
        payload.put("sessionId", session);
        payload.put("text", text);
        payload.put("code", code);
        if (active != null) payload.put("active", active);
        if (level != null) payload.put("level", level);
        notifyListeners("speech", payload);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            stopExplicitly();
            call.resolve();
        });
    }

    @PluginMethod
    public void cancelStart(PluginCall call) {
        main.post(() -> {
            long targetSession = call.getData().optLong("sessionId", 0L);
            // Only a still-waiting start for the same session is cancelled; a running recognizer
            // is left alone.
            if (pendingStart != null && pendingStart.getData().optLong("sessionId", 0L) == targetSession) {
                cancelPendingStart();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void finish(PluginCall call) {
        main.post(() -> {
            cancelPendingStart();
            // Without a recognizer the call answers at once with the last session's text.
            if (recognizer == null) {
                resolveFinish(call, sessionId, lastPartial);
                return;
            }
            pendingFinishes.add(call);
            // Only the first finish arms the timeout and stops listening; later ones just wait for
            // dispose.
            if (pendingFinishes.size() > 1) return;
            finishingSession = sessionId;
            finishTimeout = this::dispose;
            // After 1800 ms dispose resolves the waiting finishes with whatever partial text was
            // heard.
            main.postDelayed(finishTimeout, 1800);
            try {
                // Once end of speech was reported, results are already expected and listening is
                // not stopped again.
                if (!speechEnded) recognizer.stopListening();
            } catch (RuntimeException error) {
                dispose();
            }
        });
    }

    private void resolveFinish(PluginCall call, long session, String text) {
        JSObject response = new JSObject();
        response.put("sessionId", session);
        response.put("text", text);
        call.resolve(response);
    }

    private void stopExplicitly() {
        if (recognizer != null) {
            // An explicit release is reported as a "stopped" event, not as an error.
            emit("stopped", sessionId, lastPartial, 0, false, null);
        } else if (pendingStart != null) {
            // With no recognizer, the stop is reported for the waiting start's session with empty
            // text.
            emit("stopped", pendingStart.getData().optLong("sessionId", 0L), "", 0, false, null);
        }
        cancelPendingStart();
        dispose();
    }

    private void cancelPendingStart() {
        PluginCall pending = pendingStart;
        pendingStart = null;
        requestingPermission = false;
        if (pending != null) pending.reject("Inicio de micrófono cancelado");
    }

    /**
     * Incrementing generation first makes callbacks triggered by cancel or destroy count as stale.
     */
    private void dispose() {
        ++generation;
        if (watchdog != null) main.removeCallbacks(watchdog);
        watchdog = null;
        if (finishTimeout != null) main.removeCallbacks(finishTimeout);
        finishTimeout = null;
        // Waiting finishes are answered before the recognizer is released, using finishingSession
        // and lastPartial.
        for (PluginCall call : pendingFinishes) {
            resolveFinish(call, finishingSession, lastPartial);
        }
        pendingFinishes.clear();
        SpeechRecognizer expiring = recognizer;
        recognizer = null;
        if (expiring != null) {
            // Release errors are swallowed so both cancel and destroy are always attempted.
            try { expiring.cancel(); } catch (RuntimeException ignored) {}
            try { expiring.destroy(); } catch (RuntimeException ignored) {}
        }
    }

    static final class WatchdogState {
        final long startedAt;
        long lastCallback;
        long endedAt = -1;
        boolean ready;
        boolean speaking;

        WatchdogState(long now) {
            startedAt = now;
            lastCallback = now;
        }

        /**
         * Limits: 8 s after end of speech, 30 s without callbacks while speaking, 60 s while ready
         * but silent, 15 s if never ready. Example: ready at 0 with the last callback at 5000, not
         * speaking, is stalled at 65000.
         */
        boolean stalled(long now) {
            if (endedAt >= 0) return now - endedAt >= 8000;
            if (ready || speaking) {
                return now - lastCallback >= (speaking ? 30000 : 60000);
            }
            return now - startedAt >= 15000;
        }
    }

    // Tracks an adaptive noise floor and reports voice activity only when
    // loud frames are sustained after speech has been confirmed.
    static final class ActivityGate {
        boolean active;
        private boolean confirmed;
        private boolean emittedActive;
        /**
         * Running estimate of background level in dB; set from the first sample.
         */
        private float noiseFloor;
        private boolean hasFloor;
        private long highSince = -1;
        private long lowSince = -1;
        private long emittedAt = -1;
        private int highFrames;

        /**
         * Confirmed speech turns the gate active at once, without waiting for loud frames.
         */
        void confirmSpeech(long now) {
            confirmed = true;
            active = true;
            lowSince = -1;
        }

        void endSpeech() {
            confirmed = false;
            active = false;
            lowSince = -1;
            highSince = -1;
            highFrames = 0;
        }

        boolean sample(float rmsDb, long now) {
            if (Float.isNaN(rmsDb) || Float.isInfinite(rmsDb)) return false;
            if (!hasFloor) {
                // The first sample seeds the floor, capped at 2 dB.
                noiseFloor = Math.min(rmsDb, 2f);
                hasFloor = true;
            }
            // The floor falls fast, a quarter of the gap per sample, and rises 1% only before
            // speech is confirmed. Example: floor 2, sample 10 unconfirmed gives 2.08.
            if (rmsDb < noiseFloor) noiseFloor += (rmsDb - noiseFloor) * 0.25f;
            else if (!confirmed) noiseFloor += (rmsDb - noiseFloor) * 0.01f;

            // Loud means at least 3 dB and 3 dB above the floor; a floor of 2.08 gives a threshold
            // of 5.08.
            float start = Math.max(3f, noiseFloor + 3f);
            if (!confirmed || rmsDb < start) {
                highSince = -1;
                highFrames = 0;
                if (lowSince < 0) lowSince = now;
                // Quiet frames for 400 ms clear the active state.
                if (now - lowSince >= 400) active = false;
            } else {
                lowSince = -1;
                if (highSince < 0) {
                    highSince = now;
                    highFrames = 0;
                }
                highFrames += 1;
                // Three loud frames spanning at least 160 ms set the active state.
                if (highFrames >= 3 && now - highSince >= 160) active = true;
            }
            boolean changedActive = active != emittedActive;
            // Unchanged state is reported at most once per 120 ms; a change is reported at once.
            if (emittedAt >= 0 && !changedActive && now - emittedAt < 120) return false;
            emittedAt = now;
            emittedActive = active;
            return true;
        }
    }

    @Override
    protected void handleOnPause() {
        main.post(() -> {
            // Going to the background releases the microphone explicitly.
            foreground = false;
            // A running recognizer, or a waiting start that is not asking for permission, is
            // stopped with a "stopped" event; otherwise only cleanup runs.
            if (recognizer != null || pendingStart != null && !requestingPermission) {
                stopExplicitly();
            } else {
                dispose();
            }
        });
    }

    @Override
    protected void handleOnResume() {
        main.post(() -> {
            foreground = true;
            // A start left waiting by the pause or the permission request resumes here.
            if (!destroyed) beginPending();
        });
    }

    @Override
    protected void handleOnDestroy() {
        main.post(() -> {
            // destroyed blocks every later start, and the handler then drops its queued timers and
            // posted work.
            destroyed = true;
            foreground = false;
            stopExplicitly();
            main.removeCallbacksAndMessages(null);
        });
    }
}
