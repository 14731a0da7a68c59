/*
 * Drives MainActivity and BackgroundService through Host under Robolectric to check the screen's
 * buttons and the notification's actions. It also checks the media button and audio focus paths,
 * which either toggle playback or close the app. Each test opens the app with Host.open, which
 * also runs the service start it asks for. The @After hook calls Host.close, so no player, service
 * or sticky event is left for the next test. assertPlaying and assertExited are shared checks: the
 * first waits on the status icon and then reads the notification's toggle title, and the second
 * checks that the screen, the service and the notification are all gone.
 */
package ua.net.lorvara.online.lorvara

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.media.session.MediaButtonReceiver
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 5 to 9: the site, the phones, exit, the notification's actions, media keys and audio focus. */
@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * The Robolectric application, the same one the activity and service use, so its clipboard,
     * audio manager and started-activity shadows see their calls.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set by each test through Host.open before assertExited reads it.
     */
    private lateinit var activity: MainActivity

    /**
     * Runs even after a failed assertion, so a failing test still posts Close and destroys both
     * controllers.
     */
    @After
    fun exit() = Host.close()

    private fun assertPlaying(playing: Boolean) {
        val icon = if (playing) R.drawable.pause else R.drawable.exo_icon_play
        // The icon follows the player asynchronously, so this polls in 100 ms steps for up to 5000
        // ms instead of reading it once.
        assertTrue(Host.passUntil(5000) { Host.statusIcon() == icon })
        // actions[0] is the play/pause toggle, whose title names what a tap would do: "pause"
        // while playing. The !! fails the test if the notification is already gone.
        assertEquals(if (playing) "pause" else "play", Host.notification()!!.actions[0].title)
    }

    private fun assertExited() {
        // Host.pass runs startServices on each 10 ms tick, which destroys a service that stopped
        // itself and sets Host.service to null.
        Host.pass(500)
        assertTrue(activity.isFinishing)
        assertNull(Host.service)
        assertNull(Host.notification())
    }

    @Test
    fun siteOpensInTheBrowser() {
        activity = Host.open()
        activity.findViewById<View>(R.id.site).performClick()
        // nextStartedActivity pops the intent that the click started; if nothing was started it is
        // null and the next line throws.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://www.radio-station.example", intent.dataString)
    }

    @Test
    fun eachPhoneGoesToTheClipboardWithAToast() {
        activity = Host.open()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // Pairs each phone view id with the string resource its click should copy; every click is
        // checked before the next overwrites the clipboard.
        for ((view, phone) in listOf(R.id.phone1 to R.string.phone1, R.id.phone2 to R.string.phone2, R.id.phone3 to R.string.phone3)) {
            activity.findViewById<View>(view).performClick()
            assertEquals(context.getString(phone), clipboard.primaryClip!!.getItemAt(0).text)
            // The toast is the clipboard_text format filled with the same phone string.
            assertEquals(context.getString(R.string.clipboard_text, context.getString(phone)), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun exitStopsThePlayerTheServiceAndTheScreen() {
        activity = Host.open()
        activity.findViewById<ImageView>(R.id.play).performClick()
        assertPlaying(true)
        val player = Host.player()
        // Reads FmPlayer's private player field by reflection to see the ExoPlayer state; renaming
        // that field breaks this test.
        val exoPlayer = FmPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as Player
        activity.findViewById<ImageView>(R.id.exit).performClick()
        assertExited()
        assertEquals(false, player.isPlaying())
        assertEquals(false, player.mediaSession.isActive)
        // Only release takes the player back to idle
        assertEquals(Player.STATE_IDLE, exoPlayer.playbackState)
    }

    @Test
    fun notificationActionsToggleAndCloseAndItsTapOpensTheScreen() {
        activity = Host.open()
        // Host.send hands the broadcast to one fresh receiver instance, so the toggle runs once
        // per send.
        Host.send(Host.notification()!!.actions[0].actionIntent)
        assertPlaying(true)
        // The same index is sent again; its title is now "pause", but it is still the toggle.
        Host.send(Host.notification()!!.actions[0].actionIntent)
        assertPlaying(false)

        // The content intent is not a broadcast, so Host.send starts it, and the start is recorded
        // on the application's shadow.
        Host.send(Host.notification()!!.contentIntent)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        // actions[1] is the close action, which must end like the exit button.
        Host.send(Host.notification()!!.actions[1].actionIntent)
        assertExited()
    }

    @Test
    fun mediaKeyReachesTheServiceAndTheSessionAndAudioFocusPlayAndPause() {
        activity = Host.open()
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)
        // The explicit class makes Robolectric deliver the broadcast to MediaButtonReceiver, which
        // forwards the key to the service as a start command.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON)
            .setClass(context, MediaButtonReceiver::class.java).putExtra(Intent.EXTRA_KEY_EVENT, key))
        // Delivers the queued broadcast so that the receiver has started the service.
        shadowOf(Looper.getMainLooper()).idle()
        // peek, not next, leaves the start queued, so Host.startServices below still hands it to
        // the service.
        val started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
        assertEquals(BackgroundService::class.java.name, started.component!!.className)
        assertEquals(key.keyCode, started.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.keyCode)
        // onStartCommand hands the key to the media session. Robolectric's framework session
        // takes it no further, so the session's callback is called here as the framework calls it.
        Host.startServices()
        // Reads the private callback by reflection, since it is invoked here as the framework
        // would invoke it.
        val session = FmPlayer::class.java.getDeclaredField("mediaSessionCallback")
            .apply { isAccessible = true }.get(Host.player()) as MediaSessionCompat.Callback
        session.onPlay()
        assertPlaying(true)
        session.onPause()
        assertPlaying(false)

        // Plays again so that a focus request is current when loss is simulated.
        session.onPlay()
        assertPlaying(true)
        // The listener of the latest focus request, which the player registered when it started to
        // play.
        val focus = shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertPlaying(false)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertPlaying(true)

        // The session's stop closes the whole app, just as the close action does.
        session.onStop()
        assertExited()
    }
}
