/*
 * Runs one speech recognition session at a time through a single lazily created platform
 * SpeechRecognizer held by a process-wide instance. startSpeechRecognition stores the caller's
 * listener and starts listening, with this object receiving the recognizer's callbacks. onResults
 * and onError each deliver one outcome and clear the listener, which lets the next start proceed;
 * onPartialResults forwards interim text and keeps the session open. The recognizer is reused
 * across sessions until destroySpeechRecognition releases it, and the platform expects
 * SpeechRecognizer calls on the main thread.
 */
package valmeMex.valmeMex.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import valmeMex.valmeMex.AppSheetApplication;

public class SpeechRecognitionManager implements RecognitionListener {
    /**
     * Per session, onPartialResult may fire repeatedly before onSpeechResult or onSpeechFailure
     * ends it; destroySpeechRecognition ends a session with no call at all.
     */
    public static interface SpeechRecognitionListener {
        void onSpeechResult(String result);
        void onSpeechFailure();
        void onPartialResult(String partialResult);
    }

    private static SpeechRecognitionManager INSTANCE;
    private static final Object singletonLocker = new Object();
    /**
     * Non-null while a session awaits its outcome.
     */
    private SpeechRecognitionListener currentListener;
    private SpeechRecognizer speechRecognizer;

    private SpeechRecognitionManager() {
    }

    public static SpeechRecognitionManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new SpeechRecognitionManager();
                }
            }
        }
        return INSTANCE;
    }

    public void startSpeechRecognition(SpeechRecognitionListener listener) {
        // The newcomer gets an immediate failure, and the running session keeps its listener.
        if (currentListener != null) {
            Logger.logDebug("SpeechRecognition error: listener already exists");
            listener.onSpeechFailure();
            return;
        }
        // Set before startListening so every callback of this session finds it.
        currentListener = listener;
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
            speechRecognizer.setRecognitionListener(this);
        }
        speechRecognizer.startListening(getRecognizeIntent());
    }

    private Intent getRecognizeIntent() {
        Intent i = new Intent();
        i.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Requests interim hypotheses, which drive onPartialResults.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return i;
    }

    /**
     * Used for log text only; unlisted codes hit the default, e.g. 42 gives "UNKNOWN ERROR: 42".
     */
    private static String getErrorCodeString(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_CLIENT:
                return "Other client side errors";
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_SERVER:
                return "Server sends error status";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Other network related errors";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network operation timed out";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No recognition result matched";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "RecognitionService busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            default:
                return "UNKNOWN ERROR: " + errorCode;
        }
    }

    /**
     * Neither status check creates the instance; alive means a recognizer exists, active means a
     * listener is waiting.
     */
    public static boolean isSpeechRecognitionAlive() {
        return (INSTANCE != null && INSTANCE.speechRecognizer != null);
    }

    public static boolean isSpeechRecognitionActive() {
        return (INSTANCE != null && INSTANCE.currentListener != null);
    }

    /**
     * Only stops capturing; the outcome still arrives via onResults or onError, which clear the
     * listener.
     */
    public void stopSpeechRecognition() {
        if (currentListener == null || speechRecognizer == null) {
            return;
        }
        speechRecognizer.stopListening();
    }

    /**
     * Drops the listener without calling it, so a later start creates a new recognizer and is not
     * refused.
     */
    public void destroySpeechRecognition() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (currentListener != null) {
            currentListener = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle arg0) {}

    @Override
    public void onBeginningOfSpeech() {}

    @Override
    public void onRmsChanged(float arg0) {}

    @Override
    public void onBufferReceived(byte[] arg0) {}

    @Override
    public void onEndOfSpeech() {}

    @Override
    public void onError(int error) {
        // An error with no waiting session is only logged.
        Logger.logDebug("SpeechRecognition error: " + getErrorCodeString(error));
        if (currentListener != null) {
            currentListener.onSpeechFailure();
            currentListener = null;
        }
    }

    @Override
    public void onResults(Bundle results) {
        Logger.logDebug("SpeechRecognition onResult");
        if (currentListener == null) {
            return;
        }
        // A missing key, a null list or an empty list falls through to the failure below.
        if (results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data != null && !data.isEmpty()) {
                // Only the first final hypothesis reaches the caller.
                currentListener.onSpeechResult(data.get(0));
                currentListener = null;
                return;
            }
        }
        Logger.logDebug("SpeechRecognition error: Empty results");
        currentListener.onSpeechFailure();
        currentListener = null;
    }

    @Override
    public void onEvent(int eventType, Bundle params) {}

    @Override
    public void onPartialResults(Bundle partialResults) {
        // The listener stays set so further partials and the final outcome still reach it.
        ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data != null && !data.isEmpty()) {
            Logger.logDebug("SpeechRecognition partial result: " + data.get(0));
            currentListener.onPartialResult(data.get(0));
        }
    }
}
