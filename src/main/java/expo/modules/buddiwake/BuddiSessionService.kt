/*
 * Gives the platform a new BuddiSession, with this service as its context, for each session it
 * requests.
 */
package expo.modules.buddiwake

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class BuddiSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = BuddiSession(this)
}
