package app.quanonex.church

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.repository.SessionRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.imageOfKey
import stubs.backend.nextPostMillis
import stubs.backend.placePost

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

    /** A new approved member (a church admin when asked), signed in, on the main page after the launcher. */
    fun signedInMain(emailAddress: String = TestAccounts.registered(admin = false)): MainViewImpl {
        signIn(emailAddress)
        return next(launch(launcherIntent())) as MainViewImpl
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** The activity the given one started last, launched from its intent. */
    fun next(activity: Activity): Activity {
        val intent = shadowOf(activity).nextStartedActivity ?: error("${activity::class.simpleName} started nothing")
        return launch(intent)
    }

    /** The intent the activity started last, unlaunched (a hand-over to another app). */
    fun startedIntent(activity: Activity): Intent =
        shadowOf(activity).nextStartedActivity ?: error("${activity::class.simpleName} started nothing")

    fun click(activity: Activity, id: Int) {
        check(activity.findViewById<View>(id).performClick()) { "nothing handled the click" }
        idle()
    }

    /** Types into a text field or an edit text, as the keyboard does. */
    fun type(activity: Activity, id: Int, text: String) {
        when (val view = activity.findViewById<View>(id)) {
            is TextField -> view.text = text
            is EditText -> view.setText(text)
            else -> error("not a text input: $view")
        }
        idle()
    }

    /** Switches the main page's tab with the bottom navigation. */
    fun selectTab(main: Activity, navigationItemId: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = navigationItemId
        idle()
    }

    /** The dialog shown last, while it shows. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps a button of the alert shown last (DialogInterface.BUTTON_POSITIVE, ...). */
    fun answerDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        (dialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** The texts of the visible text views, in layout order (the screen's, then a dialog's). */
    fun visibleTexts(activity: Activity): List<String> =
        (textViews(activity.window.decorView) + (dialog()?.window?.decorView?.let(::textViews) ?: emptyList()))
            .filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** An approved member whose profile is created (names and picture), church admin as asked; returns the address. */
    fun member(firstName: String, lastName: String, admin: Boolean = false): String {
        val emailAddress = TestAccounts.registered(admin = admin)
        val state = TestSetUp.backend.state
        synchronized(state) {
            state.accountByEmail(emailAddress)!!.also {
                it.firstName = firstName
                it.lastName = lastName
                it.image = state.imageOfKey(state.churchQrKey)
            }
        }
        return emailAddress
    }

    /** A post the member places in the group (the HOME group when none is given) on the stand-in; returns its id. */
    fun placePost(
        emailAddress: String,
        message: String,
        groupId: String? = null,
        sharedGroupId: String? = null,
        configure: stubs.backend.Post.() -> Unit = {}
    ): String {
        val state = TestSetUp.backend.state
        return synchronized(state) {
            val post = stubs.backend.Post(
                stubs.backend.newId(), groupId ?: state.homeGroup.id, "USER", "NORMAL",
                state.accountByEmail(emailAddress)!!.id, null, sharedGroupId, state.nextPostMillis()
            )
            post.message = message
            post.configure()
            state.placePost(post)
            post.id
        }
    }

    /** A group on the stand-in whose approved members are these, the first its admin; returns its id. */
    fun group(name: String, vararg memberEmails: String): String {
        val state = TestSetUp.backend.state
        return synchronized(state) {
            val group = stubs.backend.Group(stubs.backend.newId(), "INVITATION_ONLY", name, null, false)
            memberEmails.forEachIndexed { i, email ->
                group.members[state.accountByEmail(email)!!.id] = stubs.backend.Membership(isAdmin = i == 0)
            }
            state.groups[group.id] = group
            group.id
        }
    }

    /** Taps an item of the screen's toolbar menu as a user does (a disabled item does nothing). */
    fun clickMenuItem(activity: Activity, itemId: Int) {
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /** Lets time pass on the main looper's clock, running what falls due (debounced input, delayed posts). */
    fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    }

    /** Whether the view or one of its descendants is a text view with exactly this text. */
    fun shows(view: View, text: String): Boolean = textViews(view).any { it.text.toString() == text }

    /** The laid-out row of the list that shows this text. */
    fun rowShowing(list: androidx.recyclerview.widget.RecyclerView, text: String): View =
        (0 until list.childCount).map(list::getChildAt).firstOrNull { shows(it, text) } ?: error("no row shows $text")

    /** Pulls the list of the swipe-to-refresh layout down with a finger, as a user refreshes it. */
    fun pullToRefresh(activity: Activity, id: Int) {
        val layout = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(id)
        fun touch(action: Int, y: Float) = android.view.MotionEvent.obtain(
            0, android.os.SystemClock.uptimeMillis(), action, layout.width / 2f, y, 0
        ).also { layout.dispatchTouchEvent(it); it.recycle() }
        repeat(3) {
            touch(android.view.MotionEvent.ACTION_DOWN, 10f)
            (1..20).forEach { touch(android.view.MotionEvent.ACTION_MOVE, 10f + it * 40f) }
            touch(android.view.MotionEvent.ACTION_UP, 810f)
            // Robolectric plays the spinner's view animation but never calls the view's own
            // onAnimationEnd, where the layout starts the refresh: call it as a drawn frame would.
            // A screen update that stopped the spinner meanwhile means pulling once more.
            pass(300)
            if (!layout.isRefreshing) return@repeat
            val spinner = (0 until layout.childCount).map(layout::getChildAt).first { it.javaClass.simpleName == "CircleImageView" }
            View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
            idle()
            return
        }
        error("the list did not start refreshing")
    }

    /** Taps the item of the popup menu shown last (the app's popups are androidx PopupMenus). */
    fun clickPopupMenuItem(itemId: Int) {
        val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow ?: error("no popup shows")
        val list = (window.contentView as? android.widget.ListView)
            ?: (window.contentView as ViewGroup).getChildAt(0) as android.widget.ListView
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).itemId == itemId }
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    /** Answers the system's permission dialog the screen raised last, as the user taps Allow. */
    fun answerPermissionRequest(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("${activity::class.simpleName} asked no permission")
        val permissions = request.requestedPermissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(
            request.requestCode, permissions, IntArray(permissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED }
        )
        idle()
    }
}
