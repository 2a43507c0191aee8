package app.quanonex.church

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the app's screens as a user and the host do: launch, idle, read, follow. */
object Screens {

    /** The manifest's MAIN/LAUNCHER intent, as the home screen sends it. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    /** Starts the activity the intent resolves to, through create, start and resume. */
    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().get().also { idle() }
    }

    /** Runs the main looper until [condition] holds, or fails after [timeoutMillis]. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper for a while, as a screen left alone. */
    fun settle(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    /** The app's own sign-in (its SessionRepository), leaving the session stored as after a sign-in. */
    fun signIn(emailAddress: String = TestAccounts.registered()): String = runBlocking {
        val application = RuntimeEnvironment.getApplication()
        val coordinator = application.field<MvcCoordinator>("mvcCoordinator")
        coordinator.field<SessionRepository>("sessionRepository").signIn(emailAddress, TestAccounts.PASSWORD)
        emailAddress
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** The activity the given one started last, launched from its intent. */
    fun next(activity: Activity): Activity {
        val intent = shadowOf(activity).nextStartedActivity ?: error("${activity::class.simpleName} started nothing")
        return launch(intent)
    }

    /** The texts of the visible text views, in layout order. */
    fun visibleTexts(activity: Activity): List<String> =
        textViews(activity.window.decorView).filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
