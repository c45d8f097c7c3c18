package expo.modules.buddilistener

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Lowers other audio while Buddi speaks: transient audio focus that lets
 * other players duck rather than stop. Both calls are safe to repeat.
 */
internal class Duck(context: Context) {
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var request: AudioFocusRequest? = null
  private var held = false

  fun hold(attributes: AudioAttributes) {
    if (held) return
    held = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes)
        .build()
        .also { audio.requestAudioFocus(it) }
    } else {
      @Suppress("DEPRECATION")
      audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
    }
  }

  fun release() {
    if (!held) return
    held = false
    val r = request
    @Suppress("DEPRECATION")
    if (r != null) audio.abandonAudioFocusRequest(r) else audio.abandonAudioFocus(null)
    request = null
  }
}
