/*
 * Speaks guidance text with Android TextToSpeech and holds transient, duck-allowing audio focus
 * while it talks. Every state change runs on a main-looper handler, so the init callback, speak,
 * stop and shutdown are applied one after another. Text that arrives before the engine is ready is
 * kept as one pending utterance and spoken once init succeeds. Focus is requested before each
 * utterance and abandoned on done, error, stop, shutdown or failed init.
 */
package net.talsano.feature.planner

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale

import net.talsano.core.ui.AppI18n

private class GuidanceActionVoice(context: Context) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    private var engine: TextToSpeech? = null
    private var ready = false
    /**
     * Holds only the latest text and utterance id; a newer speak call before readiness overwrites
     * an older one.
     */
    private var pending: Pair<String, String>? = null
    private var focusRequest: AudioFocusRequest? = null

    init {
        engine = TextToSpeech(appContext) { status ->
            handler.post {
                // A null engine here means shutdown ran before init finished, so nothing is
                // configured or spoken.
                val active = engine ?: return@post
                if (status != TextToSpeech.SUCCESS) {
                    ready = false
                    abandonAudioFocus()
                    return@post
                }
                // Falls back to the device default locale when the app locale lacks data or is
                // unsupported.
                when (active.setLanguage(AppI18n.locale(appContext))) {
                    TextToSpeech.LANG_MISSING_DATA,
                    TextToSpeech.LANG_NOT_SUPPORTED -> active.setLanguage(Locale.getDefault())
                }
                active.setSpeechRate(0.96f)
                active.setPitch(1.0f)
                active.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    // Posting keeps focus release on the main looper alongside every other state
                    // change.
                    override fun onDone(utteranceId: String?) { handler.post { abandonAudioFocus() } }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { handler.post { abandonAudioFocus() } }
                })
                ready = true
                pending?.let { (text, id) ->
                    requestAudioFocus()
                    // QUEUE_FLUSH drops whatever is already queued, so the newest instruction
                    // always replaces an older one.
                    active.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
                    pending = null
                }
            }
        }
    }

    fun speak(text: String, utteranceId: String) {
        if (text.isBlank()) return
        handler.post {
            val active = engine
            if (!ready || active == null) {
                pending = text to utteranceId
            } else {
                requestAudioFocus()
                active.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            }
        }
    }

    fun stop() {
        handler.post {
            pending = null
            engine?.stop()
            abandonAudioFocus()
        }
    }

    fun shutdown() {
        handler.post {
            pending = null
            engine?.stop()
            engine?.shutdown()
            engine = null
            ready = false
            abandonAudioFocus()
        }
    }

    private fun requestAudioFocus() {
        // The request is built once and cached, so abandon releases the same object that was
        // requested.
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener {}
            .setWillPauseWhenDucked(false)
            .build()
            .also { focusRequest = it }
        audioManager?.requestAudioFocus(request)
    }

    private fun abandonAudioFocus() {
        // Does nothing if focus was never requested, since no cached request exists yet.
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
    }
}
