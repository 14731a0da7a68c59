package ua.net.lorvara.online.lorvara

import android.app.Notification
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start, not a test: runs the app under Robolectric as a user would, with the station from
 * stubs/. It opens the screen as the launcher does, then takes the taps of -Dtaps in order: a view
 * of the screen by its id, a notification action by its title, or "notification" for the
 * notification itself. After each it lets a few seconds pass, prints what the user sees and saves
 * the screen as target/screen-N-TAP.png.
 *   mvn -q test -Dtest=Start -Dtaps=play,quality,phone1,site,exit
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Start {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val activity = Host.open()
        Host.pass(1000)
        show(activity, 0, "open")
        System.getProperty("taps", "").split(",").filter { it.isNotBlank() }.forEachIndexed { index, tap ->
            val notification = Host.notification()
            val view = activity.findViewById<View?>(context.resources.getIdentifier(tap, "id", context.packageName))
            when {
                view != null -> view.performClick()
                tap == "notification" && notification != null -> Host.send(notification.contentIntent)
                else -> Host.send(notification?.actions?.firstOrNull { it.title == tap }?.actionIntent
                    ?: error("no view or notification action $tap"))
            }
            Host.pass(6000)
            show(activity, index + 1, tap)
        }
        Host.close()
    }

    private fun show(activity: MainActivity, step: Int, tap: String) {
        val notification = Host.notification()
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip
        val started = shadowOf(activity).nextStartedActivity ?: shadowOf(context).nextStartedActivity
        val file = File("target/screen-$step-$tap.png")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("""
            |== $step: $tap
            |song:         ${activity.findViewById<TextView>(R.id.song).text}
            |status icon:  ${context.resources.getResourceEntryName(Host.statusIcon())}
            |quality:      ${activity.findViewById<TextView>(R.id.quality).text}
            |buffering:    ${if (activity.findViewById<View>(R.id.progressBar).isShown) "ring shows" else "no ring"}
            |notification: ${notification?.let { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} [${it.actions.joinToString { a -> a.title }}]" } ?: "gone"}
            |toast:        ${ShadowToast.getTextOfLatestToast() ?: ""}
            |clipboard:    ${clip?.getItemAt(0)?.text ?: ""}
            |started:      ${started?.let { "${it.action ?: ""} ${it.dataString ?: it.component?.className}" } ?: ""}
            |screen:       ${if (activity.isFinishing) "closed" else "open"}, saved as $file
            """.trimMargin())
    }
}
