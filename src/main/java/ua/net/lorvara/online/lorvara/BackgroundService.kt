/*
 * Runs the radio player inside a foreground service and keeps one media-style notification in step
 * with it. onCreate creates the channel, sets up the player and goes foreground with an
 * empty-titled notification, and only then subscribes to the event bus. Song changes repost the
 * notification with the new title, and player events drive play, stop, quality reset and close. A
 * ButtonClicked event is turned into a sticky Play or Stop posted back on the bus, which returns
 * to onPlayerEvent. Every update reuses one notification ID, so each post replaces the one before.
 */
package ua.net.lorvara.online.lorvara

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BackgroundService : Service() {
    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The player is built with the service but is set up only in onCreate, which must run before
     * the media session or playback is used.
     */
    private val player = FmPlayer()

    private val eventBus: EventBus by lazy { EventBus.getDefault() }

    private val receiver = NotificationActionReceiver()
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Hands any media button key event in the start intent to the player's session;
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent.
        MediaButtonReceiver.handleIntent(player.mediaSession, intent)

        return Service.START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
        player.onCreate(this)
        startForeground(
            NOTIFICATION_ID,
            createNotification("")
        )
        // Start listening to eventBus once the player and the notification exist: sticky events
        // are delivered during register.
        eventBus.register(this)
        registerReceiver(
            receiver, IntentFilter("ua.net.lorvara.online.lorvara.MEDIA_BUTTON")
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        eventBus.unregister(this)
        // A song change that was already queued when Close ran posts the notification again, and
        // stopForeground no longer removes that one.
        notificationManager.cancel(NOTIFICATION_ID)

        unregisterReceiver(receiver)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onSongChangedEvent(songChangeEvent: SongChangeEvent) {
        // Reads the player's current state so the play or pause button matches the new title.
        notificationManager.notify(
            NOTIFICATION_ID,
            createNotification(songChangeEvent.songName, player.isPlaying())
        )
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPlayerEvent(playerEvent: PlayerEvent) {
        when (playerEvent.message) {
            PlaybackMessage.ButtonClicked -> when {
                // The toggle is decided by the live player state, and the result is reposted as
                // sticky so later subscribers also see the latest Play or Stop.
                player.isPlaying() -> eventBus.postSticky(PlayerEvent(PlaybackMessage.Stop))
                else -> eventBus.postSticky(PlayerEvent(PlaybackMessage.Play))
            }
            PlaybackMessage.Play -> {
                // The notification is updated before playback starts, so it shows the pause button
                // even while the stream is still loading.
                updateNotificationIcon(true)
                player.play(this)
            }
            PlaybackMessage.Stop -> {
                updateNotificationIcon(false)
                player.stop()
            }
            PlaybackMessage.QualityChanged -> {
                player.reset(this)
            }
            PlaybackMessage.Close -> {
                // Sticky events are cleared first, since a later service instance would otherwise
                // get the last Play or song again when it registers.
                eventBus.removeAllStickyEvents()
                player.stop()
                player.release()

                stopForeground(true)
                stopSelf()
            }
        }
    }

    /**
     * The title comes from the player, because Play and Stop events carry no song name.
     */
    private fun updateNotificationIcon(isPlaying: Boolean) {
        notificationManager.notify(
            NOTIFICATION_ID,
            createNotification(player.songName, isPlaying)
        )
    }

    //TODO: refactor it to remove isPlaying parameter.
    private fun createNotification(songTitle: String?, isPlaying: Boolean = false): Notification {
        val builder = when {
            // Notification channels exist only from API 26
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                NotificationCompat.Builder(this, CHANNEL_ID)
            else ->
                NotificationCompat.Builder(this)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
        }
        builder.setSmallIcon(R.drawable.exo_icon_play)
            .setContentTitle(songTitle)
            .setContentText(getString(R.string.notification_description))
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1)
                .setMediaSession(player.getMediaSessionToken()))
            .setContentIntent(getNotificationClickIntent())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false)

        if (isPlaying) builder.addAction(createPlayerPauseButtonAction())
        else builder.addAction(createPlayerPlayButtonAction())

        return builder
            .addAction(createCloseButtonAction())
            .build()
    }

    // Notification channels exist only from API 26
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val descriptionText = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Play and pause share this intent and request code, so both buttons send the same broadcast,
     * and only the icon and label differ.
     */
    private fun createBasePlayerPlayPauseButtonPendingIntent(): PendingIntent {
        val intent = Intent(this, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_PLAY_PAUSE
        }
        return PendingIntent.getBroadcast(this,
            NOTIFICATION_CLICK_PLAY_REQUEST_CODE, intent, 0)
    }

    private fun createPlayerPlayButtonAction() =
        NotificationCompat.Action(
            R.drawable.exo_icon_play, "play",
            createBasePlayerPlayPauseButtonPendingIntent())

    private fun createPlayerPauseButtonAction() =
        NotificationCompat.Action(
            R.drawable.pause,"pause",
            createBasePlayerPlayPauseButtonPendingIntent())

    private fun createCloseButtonAction(): NotificationCompat.Action {
        val intent = Intent(this, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_CLOSE
        }
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
            this,
            NOTIFICATION_CLICK_CLOSE_REQUEST_CODE, intent, 0)
        return NotificationCompat.Action(R.drawable.close, "close", pendingIntent)
    }

    private fun getNotificationClickIntent(): PendingIntent {
        val notificationIntent = Intent(this, MainActivity::class.java)
            .apply {
                flags = Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
            }
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras
        // instead of creating another.
        return PendingIntent.getActivity(
            this, NOTIFICATION_CLICK_CONTENT_REQUEST_CODE,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    companion object {
        private const val CHANNEL_ID = "best_fm_player"
        /**
         * Shared by startForeground and every notify call, so each post overwrites the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 130

        /**
         * Separate request codes keep the content, play/pause and close PendingIntents distinct.
         */
        private const val NOTIFICATION_CLICK_CONTENT_REQUEST_CODE = 21
        private const val NOTIFICATION_CLICK_PLAY_REQUEST_CODE = 22
        private const val NOTIFICATION_CLICK_CLOSE_REQUEST_CODE = 23
    }
}
