/*
 * Plays real streams from the station that Host starts, whose mounts cycle through Host.LOW_TITLES
 * and HI_TITLES. Network data arrives in real time, so checks poll with Host.passUntil, with
 * assertSongShows allowing up to 30 s. The tests cover buffering and pause, song titles with the
 * placeholder for an empty one, the SD/HD switch, and recovery after a failed stream. Each test
 * reads the screen through the view and song helpers, and Host.close in @After stops playback.
 */
package ua.net.lorvara.online.lorvara

import android.content.Context
import android.view.View
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.Base64

/** Jobs 2, 3, 4 and 10: playback against the station that stubs/station.sh starts. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @After
    fun exit() = Host.close()

    /**
     * The caller casts to the widget type it needs.
     */
    private fun view(id: Int): View = activity.findViewById(id)

    private fun song() = (view(R.id.song) as TextView).text.toString()

    /** Waits until the song text and the notification's title both show the title. */
    private fun assertSongShows(title: String) =
        assertTrue("no $title in ${song()}", Host.passUntil(30000) { song() == title && Host.notificationTitle() == title })

    /**
     * The progress bar is visible while the stream buffers and gone once playback starts.
     */
    @Test
    fun playShowsBufferingThenPauseAndStopShowsPlay() {
        activity = Host.open()
        view(R.id.play).performClick()
        assertTrue(Host.passUntil(5000) { view(R.id.progressBar).visibility == View.VISIBLE })
        // Buffering may take up to 20 s against the live stream.
        assertTrue(Host.passUntil(20000) { view(R.id.progressBar).visibility == View.GONE })
        assertEquals(R.drawable.pause, Host.statusIcon())
        assertEquals("pause", Host.notification()!!.actions[0].title)
        assertTrue(Host.player().mediaSession.isActive)

        // A second tap on the same button pauses, which also deactivates the media session.
        view(R.id.play).performClick()
        Host.pass(500)
        assertEquals(R.drawable.exo_icon_play, Host.statusIcon())
        assertEquals("play", Host.notification()!!.actions[0].title)
        assertFalse(Host.player().mediaSession.isActive)
    }

    @Test
    fun showsEachSongTitleAndThePlaceholderForAnEmptyOne() {
        activity = Host.open()
        view(R.id.play).performClick()
        // The titles come in the order of LOW_TITLES, so the second wait passes only after the
        // track changes.
        assertSongShows("Low One")
        assertSongShows("Low Two")

        // Icecast's admin call sets the title by hand, again and again, since each new track
        // of the station sets its own
        val placeholder = context.getString(R.string.song_place_holder)
        // clearTitle runs on every 100 ms poll, because each new track sets its own title again.
        assertTrue(Host.passUntil(30000) { clearTitle(); song() == placeholder && Host.notificationTitle() == placeholder })
    }

    private fun clearTitle() {
        // Derives the metadata call from the low stream URL by swapping the mount path, with an
        // empty song parameter.
        val admin = URL(context.getString(R.string.url_low).replace("/low.mp3", "/admin/metadata?mount=/low.mp3&mode=updinfo&song="))
            .openConnection()
        // The admin call needs HTTP Basic credentials, Base64-encoded as that scheme requires.
        admin.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:lorvara-admin".toByteArray()))
        // Reading the stream sends the request, and an HTTP error throws here and fails the poll's
        // test; the body is unused.
        admin.getInputStream().close()
    }

    @Test
    fun qualitySwitchSavesTheUrlAndPlaysItsMount() {
        activity = Host.open()
        val preferences = context.getSharedPreferences(FmPlayer.PREF_BEST_FM, Context.MODE_PRIVATE)
        val quality = view(R.id.quality) as Switch
        view(R.id.play).performClick()
        assertSongShows("Low One")

        // The click flips the switch to HD, saves the hi URL and switches the stream while it
        // keeps playing.
        quality.performClick()
        assertEquals("HD", quality.text)
        assertEquals(context.getString(R.string.url_hi), preferences.getString(FmPlayer.QUALITY_EXTRA, null))
        assertSongShows("Hi One")
        // Playback continues across the switch, so the pause icon still shows.
        assertEquals(R.drawable.pause, Host.statusIcon())

        quality.performClick()
        assertEquals("SD", quality.text)
        assertEquals(context.getString(R.string.url_low), preferences.getString(FmPlayer.QUALITY_EXTRA, null))
        // The wait passes once "Low Two" shows on both the screen and the notification, within 30
        // s.
        assertSongShows("Low Two")
    }

    @Test
    fun failedStreamStopsWithAToastAndTheNextPlayPreparesAgain() {
        val preferences = context.getSharedPreferences(FmPlayer.PREF_BEST_FM, Context.MODE_PRIVATE)
        // The station serves no such mount, so preparing this stream fails.
        val missing = context.getString(R.string.url_low).replace("/low.mp3", "/none.mp3")
        // Saved before Host.open, so the app plays the missing mount.
        preferences.edit().putString(FmPlayer.QUALITY_EXTRA, missing).commit()
        activity = Host.open()
        view(R.id.play).performClick()
        // The failure shows the connection_error toast within 10 s and returns to the play icon
        // without the buffering ring.
        assertTrue(Host.passUntil(10000) { ShadowToast.getTextOfLatestToast() == context.getString(R.string.connection_error) })
        assertEquals(R.drawable.exo_icon_play, Host.statusIcon())
        assertEquals(View.GONE, view(R.id.progressBar).visibility)

        // With a working URL saved, the next tap must prepare the player again rather than reuse
        // the failed state.
        preferences.edit().putString(FmPlayer.QUALITY_EXTRA, context.getString(R.string.url_low)).commit()
        view(R.id.play).performClick()
        assertSongShows("Low One")
        assertEquals(R.drawable.pause, Host.statusIcon())
    }
}
