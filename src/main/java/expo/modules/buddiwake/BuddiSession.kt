/*
 * On show, calls WakeIntents.openTalk with the session's context, then hides the session at once.
 */
package expo.modules.buddiwake

import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

class BuddiSession(context: Context) : VoiceInteractionSession(context) {
    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        WakeIntents.openTalk(context)
        hide()
    }
}
