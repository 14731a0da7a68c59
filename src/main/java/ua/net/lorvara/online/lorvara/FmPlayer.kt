/*
 * Streams one audio URL, read from shared preferences, through an ExoPlayer, and ties it to a
 * media session and to audio focus. onCreate must run before anything else because it fills every
 * lateinit field. The session callback is built before the session that registers it, and the
 * focus listener is built before any focus request is made. Media buttons and focus changes do not
 * drive the player directly; they post PlayerEvent messages on EventBus, while play and stop
 * change the player and session themselves. Buffering changes, song titles and errors also leave
 * this class as EventBus events.
 */
package ua.net.lorvara.online.lorvara

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Toast

import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import org.greenrobot.eventbus.EventBus

class FmPlayer {

    private lateinit var player: SimpleExoPlayer
    /**
     * Set by onPlayerError and read by play, which clears it and rebuilds the media source through
     * reset.
     */
    private var isPlayerError: Boolean = false

    private lateinit var mediaSessionCallback: MediaSessionCompat.Callback
    private lateinit var preferences: SharedPreferences
    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    private val eventBus by lazy { EventBus.getDefault() }

    lateinit var mediaSession: MediaSessionCompat

    /**
     * Holds the last ICY title, or the placeholder string when the title is missing or empty;
     * onPlay copies it into the session metadata.
     */
    var songName: String = ""

    /**
     * One builder is reused, so each onPlay overwrites the art and title keys set by the previous
     * call.
     */
    private val metadataBuilder: MediaMetadataCompat.Builder = MediaMetadataCompat.Builder()
    /**
     * Shared by play and stop, which change only the state; the actions offered to controllers
     * stay play, pause, stop and play/pause.
     */
    private val stateBuilder: PlaybackStateCompat.Builder =
        PlaybackStateCompat.Builder().apply {
            setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
            )
        }

    fun getMediaSessionToken(): MediaSessionCompat.Token = mediaSession.sessionToken

    /**
     * The steps run in this order because setupMediaSession registers mediaSessionCallback, and
     * the focus listener calls into that callback.
     */
    fun onCreate(context: Context) {
        preferences = context.getSharedPreferences(PREF_BEST_FM, Context.MODE_PRIVATE)
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        player = SimpleExoPlayer.Builder(context).build()
        setupMediaSessionCallback(context)
        setupMediaSession(context)
        setupAudioFocusListener()
        setupPlayer(context)
        setupPlayerStateListener(context)
    }

    /**
     * Audio focus is requested first; if it is not granted, play returns without touching the
     * session or the player. On API 26 and above a new AudioFocusRequest is built for each call.
     */
    fun play(context: Context) {

        val audioFocusResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(getAudioFocusRequest())
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

        if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return

        mediaSession.isActive = true
        mediaSession.setPlaybackState(
            stateBuilder.setState(
                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                1f
            ).build()
        )

        player.playWhenReady = true
        // Playback moves to the default position of the current window instead of resuming from
        // the point where it was stopped.
        player.seekToDefaultPosition()

        // After a playback error the source has to be prepared again
        if (isPlayerError) {
            isPlayerError = false
            // playWhenReady is already true at this point, so reset posts Stop and then Play
            // around the rebuild.
            reset(context)
        }
    }

    /**
     * Releases audio focus and clears playWhenReady, but keeps the prepared source, so a later
     * play can resume without preparing again.
     */
    fun stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(getAudioFocusRequest())
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
        player.playWhenReady = false
        mediaSession.isActive = false
        mediaSession.setPlaybackState(
            stateBuilder.setState(
                PlaybackStateCompat.STATE_STOPPED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                1f
            ).build()
        )
    }

    /**
     * Both objects are released here and cannot be used afterwards; onCreate would have to run
     * again.
     */
    fun release() {
        player.release()
        mediaSession.release()
    }

    /**
     * Reports the wish to play rather than actual output, so it is also true while the stream is
     * buffering.
     */
    fun isPlaying(): Boolean = player.playWhenReady

    /**
     * Re-reads the URL preference and prepares a new source. Only when playback was requested does
     * it post a sticky Stop before the rebuild and a sticky Play after it, so subscribers restart
     * around the new source.
     */
    fun reset(context: Context) {
        val isPlayerPlaying = player.playWhenReady
        if (isPlayerPlaying) eventBus.postSticky(PlayerEvent(PlaybackMessage.Stop))
        setupPlayer(context)
        if (isPlayerPlaying) eventBus.postSticky(PlayerEvent(PlaybackMessage.Play))
    }

    private fun setupPlayer(context: Context) {
        val dataSourceFactory: DataSource.Factory =
            DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)))

        // Falls back to the url_low resource when the QUALITY_EXTRA key has never been written.
        val url = preferences.getString(QUALITY_EXTRA, context.getString(R.string.url_low))
        Log.d("best FM", "prepare url: $url")

        val mediaSource: MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(url))

        player.prepare(mediaSource)

        // Publishes the stream's ICY title as the current song name
        player.addMetadataOutput(object : MetadataOutput {
            override fun onMetadata(metadata: Metadata) {
                // Only the first metadata entry is read, and it is cast to IcyInfo. A null title
                // becomes "", and the check below then replaces it with the placeholder.
                songName = (metadata[0] as IcyInfo).title ?: ""
                if (songName.isEmpty()) {
                    songName = context.getString(R.string.song_place_holder)
                }
                eventBus.postSticky(SongChangeEvent(songName))
            }
        })
    }

    private fun setupPlayerStateListener(context: Context) {

        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Buffering start is posted only while buffering with playWhenReady set. Every
                // other change, including a pause during buffering, posts BufferingEnd.
                if (playbackState == Player.STATE_BUFFERING && playWhenReady) {
                    eventBus.postSticky(BufferingEvent(BufferingMessage.BufferingStart))
                } else {
                    eventBus.postSticky(BufferingEvent(BufferingMessage.BufferingEnd))
                }
            }

            // The player is not prepared again here; the flag makes the next call to play rebuild
            // the source.
            override fun onPlayerError(error: ExoPlaybackException) {
                isPlayerError = true
                eventBus.postSticky(PlayerEvent(PlaybackMessage.Stop))
                eventBus.postSticky(BufferingEvent(BufferingMessage.BufferingEnd))
                Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun setupMediaSession(context: Context) {

        mediaSession = MediaSessionCompat(context, context.getString(R.string.app_name))
        val appContext = context.applicationContext
        mediaSession.apply {
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            // Media button broadcasts go to MediaButtonReceiver, which forwards them to this
            // session.
            setMediaButtonReceiver(
                PendingIntent.getBroadcast(
                    appContext,
                    0,
                    Intent(Intent.ACTION_MEDIA_BUTTON, null, appContext, MediaButtonReceiver::class.java),
                    0
                )
            )

            setCallback(mediaSessionCallback)
            val activity = Intent(appContext, MainActivity::class.java)
            // Tapping the session in system UI opens MainActivity.
            setSessionActivity(PendingIntent.getActivity(appContext, 0, activity, 0))
        }
    }

    private fun setupMediaSessionCallback(context: Context) {

        mediaSessionCallback = object : MediaSessionCompat.Callback() {
            // Publishes the play icon and current songName as session metadata, then asks
            // subscribers to start playback through a sticky Play event instead of calling play.
            override fun onPlay() {
                val metadata = metadataBuilder
                    .putBitmap(
                        MediaMetadataCompat.METADATA_KEY_ART,
                        BitmapFactory.decodeResource(context.resources, R.drawable.exo_icon_play)
                    )
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songName)
                    .build()

                mediaSession.setMetadata(metadata)
                eventBus.postSticky(PlayerEvent(PlaybackMessage.Play))
            }

            override fun onPause() {
                eventBus.postSticky(PlayerEvent(PlaybackMessage.Stop))
            }

            // Posted without sticky, so Close reaches only current subscribers, whereas the sticky
            // Play and Stop are also delivered to subscribers that register later.
            override fun onStop() {
                eventBus.post(PlayerEvent(PlaybackMessage.Close))
            }
        }
    }

    private fun setupAudioFocusListener() {

        audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(focusChange: Int) {
                // Focus gain triggers onPlay, and every loss triggers onPause. A ducking loss
                // therefore also pauses playback rather than lowering the volume.
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> mediaSessionCallback.onPause()
                    AudioManager.AUDIOFOCUS_GAIN -> mediaSessionCallback.onPlay()
                    else -> mediaSessionCallback.onPause()
                }
            }
        }
    }

    /**
     * Asks for full focus for media music playback with no delayed gain.
     * setWillPauseWhenDucked(true) makes the system send ducking to the listener instead of
     * lowering the volume itself.
     */
    private fun getAudioFocusRequest(): AudioFocusRequest {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(true)
            .setAudioAttributes(audioAttributes)
            .build()
    }

    companion object {
        /**
         * PREF_BEST_FM names the preferences file, and QUALITY_EXTRA is the key in it that holds
         * the stream URL.
         */
        const val PREF_BEST_FM = "PREF_BEST_FM"
        const val QUALITY_EXTRA = "QUALITY_EXTRA"
    }
}
