package ua.net.lorvara.online.lorvara

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.os.Looper
import android.widget.ImageView
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * The host's part, which Android plays on a phone: Robolectric records startService and lets no
 * time pass by itself, so this starts the service that was asked for and lets time pass. Shared by
 * the tests and the start. It also starts the station (stubs/station.sh) once a JVM.
 */
object Host {
    const val LOW_TITLES = "Low One,Low Two"
    const val HI_TITLES = "Hi One,Hi Two"

    var activity: ActivityController<MainActivity>? = null
    var service: ServiceController<BackgroundService>? = null

    /** Opens MainActivity as the launcher does, then starts the service that it asks for. */
    fun open(): MainActivity {
        startStation()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        startServices()
        return activity!!.get()
    }

    /** Creates the service on its first start, as Android does, and hands it each start command. */
    fun startServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(BackgroundService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 0)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) it.destroy().also { service = null } }
    }

    /** Lets time pass: the network runs in real time, ExoPlayer and the main looper on Robolectric's clock. */
    fun pass(millis: Long) {
        repeat((millis / 10).toInt()) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            startServices()
        }
    }

    /**
     * Sends a notification's intent. A broadcast goes to the receiver that it names alone, as on
     * Android; Robolectric would also hand it to each registered instance of that class.
     */
    fun send(intent: PendingIntent) {
        val shadow = shadowOf(intent)
        if (!shadow.isBroadcast) return intent.send()
        val receiver = Class.forName(shadow.savedIntent.component!!.className).getDeclaredConstructor().newInstance()
        (receiver as BroadcastReceiver).onReceive(RuntimeEnvironment.getApplication(), shadow.savedIntent)
    }

    /** The service's player, which the service keeps to itself. */
    fun player(): FmPlayer = BackgroundService::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(service!!.get()) as FmPlayer

    /** The drawable that the screen's status icon shows. */
    fun statusIcon() = shadowOf(activity!!.get().findViewById<ImageView>(R.id.playStatus).drawable).createdFromResId

    /** The service's notification as the notification manager holds it, or null once it is gone. */
    fun notification(): Notification? = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    ).getNotification(130)

    /** The title of the service's notification. */
    fun notificationTitle() = notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Lets time pass until the condition holds, at most the given time. */
    fun passUntil(millis: Long, condition: () -> Boolean): Boolean {
        repeat((millis / 100).toInt()) {
            if (condition()) return true
            pass(100)
        }
        return condition()
    }

    /** Exits as the app does, so that no player or subscriber is left for the next test. */
    fun close() {
        if (service != null) {
            EventBus.getDefault().post(PlayerEvent(PlaybackMessage.Close))
            startServices()
        }
        activity?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        service?.destroy()
        activity = null
        service = null
        EventBus.getDefault().removeAllStickyEvents()
    }

    /** Starts the station once a JVM and stops it when the JVM ends. */
    private fun startStation() {
        if (System.getProperty("station") != null) return
        System.setProperty("station", "started")
        station("start", LOW_TITLES, HI_TITLES)
        Runtime.getRuntime().addShutdownHook(Thread { station("stop") })
    }

    private fun station(vararg args: String) {
        val process = ProcessBuilder("bash", "stubs/station.sh", *args).inheritIO().start()
        check(process.waitFor() == 0) { "stubs/station.sh ${args[0]} failed" }
    }
}
