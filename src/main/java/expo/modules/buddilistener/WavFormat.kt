package expo.modules.buddilistener

/** The RIFF parameters required to hand `AudioTrack` the audio it holds. */
internal class WavFormat(val sampleRate: Int, val channels: Int, val dataBytes: Long)
