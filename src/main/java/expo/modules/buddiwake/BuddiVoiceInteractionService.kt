package expo.modules.buddiwake

import android.service.voice.VoiceInteractionService

/** Voice interaction service using only the platform's default behaviour. */
class BuddiVoiceInteractionService : VoiceInteractionService()
