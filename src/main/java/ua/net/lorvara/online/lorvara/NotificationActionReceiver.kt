/*
 * Turns notification action broadcasts into EventBus PlayerEvents. Close is posted normally, so
 * only currently registered subscribers get it. Play/pause is posted sticky, so a subscriber
 * registering later still receives the last ButtonClicked. Any other action is ignored.
 */
package ua.net.lorvara.online.lorvara

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.greenrobot.eventbus.EventBus
import ua.net.lorvara.online.lorvara.PlaybackMessage.ButtonClicked
import ua.net.lorvara.online.lorvara.PlaybackMessage.Close

class NotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE"
        const val ACTION_CLOSE = "ACTION_CLOSE"
    }

    override fun onReceive(context: Context?, intent: Intent) {
        when (intent.action) {
            ACTION_CLOSE -> EventBus.getDefault().post(PlayerEvent(Close))
            ACTION_PLAY_PAUSE -> {
                EventBus.getDefault().postSticky(PlayerEvent(ButtonClicked))
            }
        }
    }
}
