package com.pririto.noiseremover.ai;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one engine alive for short previews. Engine callbacks are posted to the main looper before
 * they reach the listener.
 */
public final class TtsPreview {

    public interface Listener {
        void onReady(boolean ready);
        void onSpeakingChanged(String key);
        void onError(String key, String message);
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Voice> byName = new HashMap<>();

    private TextToSpeech tts;
    /**
     * Volatile because the init callback writes these on an engine thread while speak and isReady
     * read them.
     */
    private volatile boolean ready;
    private volatile boolean released;
    private String speakingKey;
    private String pendingKey;
    private int utterances;

    private TtsPreview(Listener listener) {
        this.listener = listener;
    }

    /** Starts the engine immediately. Uses the app context so we never hold
     * an Activity. */
    public static TtsPreview create(Context context, Listener listener) {
        TtsPreview p = new TtsPreview(listener);
        p.init(context.getApplicationContext());
        return p;
    }

    private void init(Context context) {
        try {
            tts = new TextToSpeech(context, status -> {
                if (released) {
                    // Released before init finished: drop the engine now,
                    // the owner will never see it.
                    shutdownQuietly();
                    return;
                }
                boolean r = status == TextToSpeech.SUCCESS;
                if (r) {
                    // Voices are cached before ready is set. A caller that sees ready true through
                    // the volatile read also sees the filled byName map.
                    cacheVoices();
                    tts.setOnUtteranceProgressListener(progress);
                } else {
                    shutdownQuietly();   // an engine that failed to start counts as not created
                }
                ready = r;
                // Checks released again because release may run between this post and its
                // execution.
                main.post(() -> { if (!released) listener.onReady(r); });
            });
        } catch (Exception e) {
            // Engine could not be created — report not-ready rather than
            // surfacing an exception to the screen.
            main.post(() -> { if (!released) listener.onReady(false); });
        }
    }

    private void cacheVoices() {
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null) return;
            for (Voice v : voices) {
                if (v != null && v.getName() != null) byName.put(v.getName(), v);
            }
        } catch (Exception ignored) {}
    }

    private final UtteranceProgressListener progress = new UtteranceProgressListener() {
        @Override public void onStart(String id) {}

        @Override public void onDone(String id) {
            finished(id, null);
        }

        // A QUEUE_FLUSH or stop() interrupt ends the utterance without an error.
        @Override public void onStop(String id, boolean interrupted) {
            finished(id, null);
        }

        @Override public void onError(String id) {
            finished(id, "This voice wouldn't play — try another");
        }

        // Network errors get their own message, since retrying works once the phone is online.
        @Override public void onError(String id, int code) {
            finished(id, (code == TextToSpeech.ERROR_NETWORK
                    || code == TextToSpeech.ERROR_NETWORK_TIMEOUT)
                    ? "Needs internet — connect and tap ▶ again"
                    : "This voice wouldn't play — try another");
        }
    };

    /** Clears the speaking state — but only for the utterance the user last
     * asked for, so a stale callback from a voice they already skipped past
     * can't blank out a newer one. */
    private void finished(String utteranceId, String error) {
        main.post(() -> {
            if (released) return;
            // Every utterance this preview speaks carries the pendingKey we set,
            // so a callback for anything else is stale — ignore it.
            if (utteranceId != null && !utteranceId.equals(pendingKey)) return;
            String key = speakingKey;
            speakingKey = null;
            listener.onSpeakingChanged(null);
            // An error is reported only if a key was still speaking when the callback ran.
            if (error != null && key != null) listener.onError(key, error);
        });
    }

    public boolean isReady() {
        return ready && !released;
    }

    public String speakingKey() {
        return speakingKey;
    }

    /** Say the text in the given voice. A null or unknown voice name falls
     * back to the device locale's default voice. */
    public void speak(String key, String voiceName, float pitch, float rate, String text) {
        // tts is null after release or when the engine could not be created.
        if (released || tts == null) return;
        if (!ready) {
            // Engine still warming up — don't swallow the tap silently.
            listener.onError(key, "Still starting up — tap ▶ again in a moment");
            return;
        }
        try {
            // Stop any preview still playing first.
            tts.stop();
            if (voiceName != null && !voiceName.isEmpty()) {
                Voice v = byName.get(voiceName);
                // A chosen voice stays set on the engine. Null or unknown names go back through
                // setLanguage, so an earlier voice does not carry over.
                if (v != null) tts.setVoice(v);
                else tts.setLanguage(Locale.getDefault());
            } else {
                tts.setLanguage(Locale.getDefault());
            }
            tts.setPitch(VoiceCatalog.clampPitch(pitch));
            tts.setSpeechRate(VoiceCatalog.clampRate(rate));

            // pendingKey is set before speaking so callbacks for this utterance match it. It is the
            // utterance id: the key plus a count, so a replay of the same voice is a new utterance.
            pendingKey = key + "#" + (++utterances);
            // QUEUE_FLUSH cuts off the previous utterance. Its onStop carries the old id and is
            // dropped as stale.
            int queued = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, pendingKey);
            if (queued == TextToSpeech.SUCCESS) {
                speakingKey = key;
                // Unlike the engine callbacks, the listener is called directly on the caller's
                // thread here.
                listener.onSpeakingChanged(key);
            } else {
                speakingKey = null;
                listener.onSpeakingChanged(null);
                listener.onError(key, "This voice wouldn't play — try another");
            }
        } catch (Exception e) {
            // Report engine failures rather than crashing on the UI thread.
            speakingKey = null;
            listener.onSpeakingChanged(null);
            listener.onError(key, "This voice wouldn't play — try another");
        }
    }

    public void stop() {
        if (released || tts == null) return;
        try {
            tts.stop();
        } catch (Exception ignored) {}
        speakingKey = null;
        // Fires even when nothing was playing.
        listener.onSpeakingChanged(null);
    }

    /** Call from the owner's onDestroy. Safe to call twice. */
    public void release() {
        // released is set first, so an init callback that is still pending shuts its engine down
        // instead of reporting it ready.
        released = true;
        ready = false;
        speakingKey = null;
        // Drops any queued listener posts. A post that is already running still checks released.
        main.removeCallbacksAndMessages(null);
        shutdownQuietly();
    }

    private void shutdownQuietly() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception ignored) {}
        // A null tts turns speak and stop into no-ops and makes a second release harmless.
        tts = null;
        byName.clear();
    }
}
