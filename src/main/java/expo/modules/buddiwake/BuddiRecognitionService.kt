/*
 * Provides a recognition service that accepts start, stop and cancel requests but never calls its
 * listener back.
 */
package expo.modules.buddiwake

import android.content.Intent
import android.speech.RecognitionService

/** Recognition service whose callbacks do nothing. */
class BuddiRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent, listener: RecognitionService.Callback) {}
    override fun onStopListening(listener: RecognitionService.Callback) {}
    override fun onCancel(listener: RecognitionService.Callback) {}
}
