/*
 * Shows the radio controls and reaches the rest of the player through EventBus. It posts a
 * PlayerEvent for a play button tap, a quality change or exit. It receives PlayerEvent,
 * SongChangeEvent and BufferingEvent on the main thread to update the play icon, song title and
 * progress spinner. The chosen stream URL is stored in shared preferences. Subscriptions last only
 * from onStart to onStop, so events that arrive while the screen is stopped are not handled then.
 */
package ua.net.lorvara.online.lorvara

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.net.lorvara.online.lorvara.BufferingMessage.BufferingEnd
import ua.net.lorvara.online.lorvara.BufferingMessage.BufferingStart
import ua.net.lorvara.online.lorvara.PlaybackMessage.ButtonClicked
import ua.net.lorvara.online.lorvara.PlaybackMessage.Close
import ua.net.lorvara.online.lorvara.PlaybackMessage.Play
import ua.net.lorvara.online.lorvara.PlaybackMessage.QualityChanged
import ua.net.lorvara.online.lorvara.PlaybackMessage.Stop

class MainActivity : AppCompatActivity() {
    private lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        preferences = getSharedPreferences(FmPlayer.PREF_BEST_FM, Context.MODE_PRIVATE)
        val hiUrl = this.getString(R.string.url_hi)
        val lowUrl = this.getString(R.string.url_low)
        // The switch is checked only when the stored value equals the hi URL. With no stored value
        // the low URL is the default, so the switch starts unchecked.
        updateQualitySwitch(
                preferences.getString(FmPlayer.QUALITY_EXTRA, lowUrl) == hiUrl
        )

        // This runs on every onCreate, so the service is started again whenever the activity is
        // recreated.
        startService(Intent(this, BackgroundService::class.java))
        findViewById<ImageView>(R.id.play).setOnClickListener {
            EventBus.getDefault().post(PlayerEvent(ButtonClicked))
        }
        findViewById<TextView>(R.id.site).setOnClickListener { openSite() }
        findViewById<TextView>(R.id.phone1).setOnClickListener {
            copyToClipboard(getString(R.string.phone1))
        }
        findViewById<TextView>(R.id.phone2).setOnClickListener {
            copyToClipboard(getString(R.string.phone2))
        }
        findViewById<TextView>(R.id.phone3).setOnClickListener {
            copyToClipboard(getString(R.string.phone3))
        }
        // The listener is attached after the initial updateQualitySwitch call, so restoring the
        // saved state neither rewrites the preference nor posts QualityChanged.
        findViewById<Switch>(R.id.quality).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // commit writes synchronously, so the new URL is already stored before
                // QualityChanged is posted and read by any subscriber.
                preferences.edit().putString(FmPlayer.QUALITY_EXTRA, hiUrl).commit()
            } else {
                preferences.edit().putString(FmPlayer.QUALITY_EXTRA, lowUrl).commit()
            }
            EventBus.getDefault().post(PlayerEvent(QualityChanged))
            updateQualitySwitch(isChecked)
        }
        findViewById<ImageView>(R.id.exit).setOnClickListener {
            EventBus.getDefault().post(PlayerEvent(Close))
        }
    }

    /**
     * Sets both the checked state and the HD/SD label. When called from the listener, isChecked
     * already matches, so the listener is not fired again.
     */
    private fun updateQualitySwitch(isChecked: Boolean) {
        if (isChecked)
        {
            findViewById<Switch>(R.id.quality).isChecked = true
            findViewById<Switch>(R.id.quality).text = getString(R.string.quality_hd)
        }

        else {
            findViewById<Switch>(R.id.quality).isChecked = false
            findViewById<Switch>(R.id.quality).text = getString(R.string.quality_sd)
        }
    }

    /**
     * Because the subscription is sticky, registering in onStart immediately delivers the last
     * sticky PlayerEvent. This lets the icon show state posted while the screen was stopped.
     * ButtonClicked and QualityChanged fall through to the empty branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onPlayerEvent(playerEvent: PlayerEvent) {
        when (playerEvent.message) {
            Play -> findViewById<ImageView>(R.id.playStatus).setImageResource(R.drawable.pause)
            Stop -> findViewById<ImageView>(R.id.playStatus).setImageResource(R.drawable.exo_icon_play)
            Close -> finish()
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onSongChangedEvent(songChangeEvent: SongChangeEvent) {
        findViewById<TextView>(R.id.song).text = songChangeEvent.songName
    }

    /**
     * Start shows the spinner and End hides it with GONE, so it takes no layout space while
     * hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onBufferingEvent(bufferingEvent: BufferingEvent) {
        when (bufferingEvent.message) {
            BufferingStart -> findViewById<CircularProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            BufferingEnd -> findViewById<CircularProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // This pairs with unregister in onStop, so no handler touches views after the screen
        // stops.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun openSite() {
        val url = "http://www.radio-station.example"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * The clip label is fixed. Only the text argument varies, and the toast inserts that same text
     * into its string resource.
     */
    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("radio-station phone", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, getString(R.string.clipboard_text, text), Toast.LENGTH_LONG).show()
    }
}
