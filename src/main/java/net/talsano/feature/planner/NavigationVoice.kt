/*
 * Turns navigation prompt text into speech with the platform Text-to-Speech engine and holds
 * transient, duckable audio focus while each prompt plays. Every public call and engine callback
 * is posted to the main looper, so the engine, ready flag, pending prompt and focus request are
 * only touched on that thread. A prompt sent before initialization finishes is parked and spoken
 * once setup succeeds. stop drops that prompt and silences speech, and shutdown also releases the
 * engine.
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

// Speaks navigation prompts through the platform Text-to-Speech engine, holding audio focus while speaking.
internal class NavigationVoice(context: Context) {
    /**
     * State changes run through this main-thread handler, so calls from any thread apply in the
     * order they were posted.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(AudioManager::class.java)

    private var engine: TextToSpeech? = null
    private var ready = false
    // Last utterance requested before the engine finished initializing.
    private var pending: Pair<String, String>? = null
    private var focusRequest: AudioFocusRequest? = null

    init {
        engine = TextToSpeech(appContext) { status ->
            handler.post {
                val active = engine ?: return@post
                if (status != TextToSpeech.SUCCESS) {
                    ready = false
                    abandonAudioFocus()
                    return@post
                }
                // The device default locale is tried only when the app locale reports missing
                // voice data or no support; other results keep the app locale.
                val languageResult = active.setLanguage(AppI18n.locale())
                if (languageResult == TextToSpeech.LANG_MISSING_DATA ||
                    languageResult == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    active.setLanguage(Locale.getDefault())
                }
                active.setSpeechRate(0.96f)
                active.setPitch(1.0f)
                active.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // Releases audio focus once an utterance ends or fails.
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) {
                        // Progress callbacks are posted back to the main thread before focus is
                        // released, keeping focus handling on one thread.
                        handler.post { abandonAudioFocus() }
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        handler.post { abandonAudioFocus() }
                    }
                })
                ready = true
                // Only the latest early prompt is here, because each speak call before readiness
                // overwrites the previous one.
                pending?.let { (phrase, id) ->
                    requestAudioFocus()
                    active.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, id)
                    pending = null
                }
            }
        }
    }

    // Speaks now if the engine is ready, otherwise keeps the text until initialization completes.
    fun speak(text: String, utteranceId: String) {
        if (text.isBlank()) return
        handler.post {
            val active = engine
            if (ready && active != null) {
                requestAudioFocus()
                // QUEUE_FLUSH cuts off any prompt still playing, so the newest instruction is
                // heard at once.
                active.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            } else {
                pending = text to utteranceId
            }
        }
    }

    fun stop() {
        handler.post {
            // Clearing the parked prompt stops one queued before initialization from playing after
            // silence was requested.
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
            // With the engine nulled, an init callback that arrives later returns at its null
            // check instead of configuring a shut-down engine.
            engine = null
            ready = false
            abandonAudioFocus()
        }
    }

    private fun requestAudioFocus() {
        // The request is built once and cached, so abandoning focus later releases the same
        // request object.
        val request = focusRequest ?: AudioFocusRequest
            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { }
            .setWillPauseWhenDucked(false)
            .build()
            .also { focusRequest = it }
        audioManager?.requestAudioFocus(request)
    }

    private fun abandonAudioFocus() {
        // Returns early when focus was never requested, for example when initialization fails
        // before any prompt is spoken.
        val request = focusRequest ?: return
        audioManager?.abandonAudioFocusRequest(request)
    }
}
