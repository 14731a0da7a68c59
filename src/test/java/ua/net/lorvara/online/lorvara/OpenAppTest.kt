/*
 * Checks what the app shows right after Host.open. The quality switch follows the saved URL,
 * starting on SD when none is saved. The service posts a foreground notification on the
 * "best_fm_player" channel with play and close actions. A song posted sticky before the service
 * starts becomes that notification's title.
 */
package ua.net.lorvara.online.lorvara

import android.app.NotificationManager
import android.content.Context
import android.widget.Switch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: opening the app shows the screen and starts the foreground service. */
@RunWith(RobolectricTestRunner::class)
class OpenAppTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun exit() = Host.close()

    @Test
    fun opensOnSdAndPostsTheForegroundNotification() {
        // With no saved quality the switch starts unchecked on SD.
        val quality = Host.open().findViewById<Switch>(R.id.quality)
        assertFalse(quality.isChecked)
        assertEquals("SD", quality.text)

        val service = Host.service!!.get()
        // The notification that the service passed to startForeground.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("best_fm_player", notification.channelId)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist on the manager, not just be named by the notification.
        assertNotNull(manager.getNotificationChannel("best_fm_player"))
        assertEquals(listOf("play", "close"), notification.actions.map { it.title })
    }

    @Test
    fun opensOnHdWhenTheSavedUrlIsHi() {
        // commit writes synchronously, so the value is saved before Host.open lets the app read
        // it.
        context.getSharedPreferences(FmPlayer.PREF_BEST_FM, Context.MODE_PRIVATE).edit()
            .putString(FmPlayer.QUALITY_EXTRA, context.getString(R.string.url_hi)).commit()
        val quality = Host.open().findViewById<Switch>(R.id.quality)
        assertTrue(quality.isChecked)
        assertEquals("HD", quality.text)
    }

    @Test
    fun aSongPostedBeforeTheServiceStartsIsItsNotificationTitle() {
        // Sticky, so the service receives it when it subscribes later; Host.close clears sticky
        // events afterwards.
        EventBus.getDefault().postSticky(SongChangeEvent("Earlier song"))
        Host.open()
        assertEquals("Earlier song", Host.notificationTitle())
    }
}
