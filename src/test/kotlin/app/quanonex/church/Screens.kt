package app.quanonex.church

import android.Manifest
import android.app.Activity
import app.quanonex.church.choosemedia.LocalImageOrVideoViewHolder
import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.contentValuesOf
import androidx.fragment.app.FragmentActivity
import app.quanonex.church.common.ui.NumericKeyboard
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.repository.SessionRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.imageOfKey
import stubs.backend.nextPostMillis
import stubs.backend.placePost
import stubs.backend.placeholderPng
import stubs.mediastore.MediaStoreProvider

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
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        controllers[controller.get()] = controller
        return controller.get().also { idle() }
    }

    /** The launched activities' lifecycle controllers. */
    private val controllers = java.util.WeakHashMap<Activity, ActivityController<out Activity>>()

    /** The process ends: every screen still open is destroyed, so nothing of it runs into the next test. */
    fun closeAll() {
        controllers.entries.toList().forEach { (activity, controller) ->
            if (!activity.isDestroyed) runCatching { controller.pause().stop().destroy() }
        }
        controllers.clear()
    }

    /** The user comes back to [activity] (the screen above it closed): it resumes. */
    fun back(activity: Activity): Activity {
        controllers.getValue(activity).resume()
        idle()
        return activity
    }

    /** The user leaves the app (every screen of it stops) and comes back to [activity]. */
    fun leaveAndReturn(activity: Activity) {
        controllers.filterKeys { it.application === activity.application && !it.isDestroyed }.values.forEach {
            val state = (it.get() as androidx.lifecycle.LifecycleOwner).lifecycle.currentState
            if (state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) it.pause()
            if (state.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) it.stop()
        }
        settle(1000)
        controllers.getValue(activity).restart().resume()
        idle()
    }

    /** [from] has finished with its result: [to], which started it for a result, receives it and resumes. */
    fun returnTo(to: Activity, from: Activity): Activity {
        idleUntil { from.isFinishing }
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        return back(to)
    }

    /** Runs the main looper until [condition] holds, or fails after [timeoutMillis]. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            pass(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper for a while, as a screen left alone. */
    fun settle(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { idle(); pass(20) }
    }

    /** Lets [millis] pass on the wall clock and on the main looper's clock (the app's delays). */
    fun pass(millis: Long) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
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

    /**
     * The activity the given one started last, launched from its intent (earlier starts are dropped).
     * As on a device, the given one is paused first (destroyed when it finished); [back] resumes it.
     */
    fun next(activity: Activity): Activity {
        val intent = startedIntent(activity)
        // The screen started last is the one on top; earlier starts would lie beneath it.
        while (shadowOf(activity).nextStartedActivity != null) continue
        val previous = controllers[activity]?.takeIf { !activity.isDestroyed }
        previous?.pause()
        return launch(intent).also { if (activity.isFinishing) previous?.stop()?.destroy() }
    }

    /** The intent the activity started last (waiting for work in the background), unlaunched (a hand-over to another app). */
    fun startedIntent(activity: Activity): Intent {
        runCatching { idleUntil { shadowOf(activity).peekNextStartedActivity() != null } }
        return shadowOf(activity).nextStartedActivity ?: error("${activity::class.simpleName} started nothing")
    }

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

    /**
     * Types [text] on the screen's number keypad, as a user does: with the cursor at the end of the
     * field, the remove key empties it, then the key showing each character is tapped.
     */
    fun typeOnKeypad(activity: Activity, text: String) {
        val keypad = firstView(activity.window.decorView) { it is NumericKeyboard } as NumericKeyboard? ?: error("no keypad shown")
        val field = keypad.editText!!
        fun tapKey(key: View) {
            check(key.isShown && key.height > 0) { "the key is not shown" }
            check(key.performClick()) { "the key takes no tap" }
            idle()
        }
        field.setSelection(field.length())
        repeat(field.length()) { tapKey(keypad.findViewById(R.id.keyRemove)) }
        text.forEach { char -> tapKey(textViews(keypad).firstOrNull { it.text.toString() == char.toString() } ?: error("no key $char")) }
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
        idleUntil { dialog() is AlertDialog }
        (dialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** The texts of the visible text views, in layout order (the screen's, then a dialog's). */
    fun visibleTexts(activity: Activity): List<String> = visibleTextViews(activity).map { it.text.toString() }

    fun visibleTextViews(activity: Activity): List<TextView> =
        (textViews(activity.window.decorView) + (dialog()?.window?.decorView?.let(::textViews) ?: emptyList()))
            .filter { it.isShown && it.text.isNotBlank() }

    /** The first view, [view] itself or a descendant (depth first), that [matches]. */
    fun firstView(view: View, matches: (View) -> Boolean): View? = view.takeIf(matches)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstView(group.getChildAt(it), matches) } }

    internal fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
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

    /** The item of the screen's toolbar menu. */
    fun menuItem(activity: Activity, id: Int): MenuItem =
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(id) ?: error("no such menu item")

    /** Taps an item of the screen's toolbar menu, as the user can: shown and enabled. */
    fun clickMenuItem(activity: Activity, id: Int) {
        val item = menuItem(activity, id)
        check(item.isVisible) { "the menu item is not shown" }
        check(item.isEnabled) { "the menu item is not enabled" }
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }
}

/** Taps the link [text] that the screen made clickable inside the text view [id]. */
fun Screens.clickLink(activity: Activity, id: Int, text: String) {
    val view = activity.findViewById<TextView>(id)
    val spanned = view.text as android.text.Spanned
    val start = spanned.indexOf(text).also { check(it >= 0) { "no \"$text\" in \"$spanned\"" } }
    spanned.getSpans(start, start + text.length, android.text.style.ClickableSpan::class.java).single().onClick(view)
    idle()
}

/**
 * Taps an item of the app (SingleLineItem, SettingView, ButtonWithImage) where it takes the tap:
 * itself, or the part of it that has the click listener (an item's inner container).
 */
fun Screens.clickItem(activity: Activity, id: Int) {
    val item = activity.findViewById<View>(id)
    check(item.isShown) { "the item is not shown" }
    check(firstView(item) { it.hasOnClickListeners() }?.performClick() == true) { "nothing handled the click" }
    idle()
}


/**
 * Taps the row of the list [recyclerId] that shows [text] (or the view [innerId] in it), once the
 * list shows it; a long list is scrolled through, as the user would.
 */
fun Screens.clickRow(activity: Activity, recyclerId: Int, text: String, innerId: Int? = null) {
    val list = activity.findViewById<ViewGroup>(recyclerId)
    fun row() = (0 until list.childCount).map(list::getChildAt).firstOrNull { it.isShown && shows(it, text) }
    idleUntil {
        row() != null || (list as? androidx.recyclerview.widget.RecyclerView)?.run {
            // Not among the rows laid out: the next screenful comes into view (from the top again at the end).
            if (canScrollVertically(1)) scrollBy(0, height) else scrollToPosition(0)
            false
        } ?: false
    }
    val target = innerId?.let { row()!!.findViewById<View>(it) } ?: row()!!
    check(target.performClick()) { "nothing handled the click" }
    idle()
}

/** A new member with a profile (names and a picture on the stand-in), approved and a church admin as asked. */
fun TestAccounts.member(firstName: String, lastName: String, admin: Boolean = false, approved: Boolean = true): String =
    registered(approved = approved, admin = admin).also { emailAddress ->
        val state = TestSetUp.backend.state
        synchronized(state) {
            state.accountByEmail(emailAddress)!!.let {
                it.firstName = firstName
                it.lastName = lastName
                it.image = state.imageOfKey(state.churchQrKey)
            }
        }
    }

/** Taps (or long-presses) the row or button that shows [text]: its nearest ancestor that handles the touch. */
fun Screens.tap(activity: Activity, text: String, long: Boolean = false) {
    var view: View? = visibleTextViews(activity).firstOrNull { it.text.toString() == text } ?: error("no \"$text\" shown")
    while (view != null && !(if (long) view.performLongClick() else view.performClick())) view = view.parent as? View
    checkNotNull(view) { "nothing handled the tap on \"$text\"" }
    idle()
}

/** Taps the item titled [title] in the popup menu shown last (a window of its own). */
fun Screens.choosePopupItem(title: String) {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val windows = global.getMethod("getInstance").invoke(null)
    fun list(view: View) = firstView(view) { it is ListView } as ListView?
    val list = (global.getMethod("getViewRootNames").invoke(windows) as Array<*>).reversed()
        .firstNotNullOf { list(global.getMethod("getRootView", String::class.java).invoke(windows, it) as View) }
    val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title.toString() == title }
    list.performItemClick(null, position, list.adapter.getItemId(position))
    idle()
}

/** Another app on the device that handles [action] for data of [scheme] (mail, dialer, maps, calendar, viewer, ...). */
fun Screens.installApp(action: String, scheme: String? = null, mimeType: String? = null) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val component = ComponentName("other.app", "other.app.Handler${action.substringAfterLast('.')}$scheme$mimeType")
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        scheme?.let(::addDataScheme)
        mimeType?.let(::addDataType)
    })
}

/** Picks [date] in the date picker the activity shows, then taps OK. */
fun Screens.pickDate(activity: FragmentActivity, date: java.time.LocalDate) {
    val picker = activity.supportFragmentManager.fragments.filterIsInstance<DatePickerDialog>().last()
    picker.onDayOfMonthSelected(date.year, date.monthValue - 1, date.dayOfMonth)
    pickerOk(activity, picker.requireView())
}

/** Sets the hands of the time picker the activity shows to [hour]:[minute], then taps OK. */
fun Screens.pickTime(activity: FragmentActivity, hour: Int, minute: Int) {
    val picker = activity.supportFragmentManager.fragments.filterIsInstance<TimePickerDialog>().last()
    (firstView(picker.requireView()) { it is RadialPickerLayout } as RadialPickerLayout).setTime(Timepoint(hour, minute))
    pickerOk(activity, picker.requireView())
}

private fun Screens.pickerOk(activity: Activity, view: View) {
    view.findViewById<View>(activity.resources.getIdentifier("mdtp_ok", "id", activity.packageName)).performClick()
    idle()
}

/** Runs the main looper until the screen (or its dialog) shows all [texts]; a timeout names what it shows. */
fun Screens.awaitTexts(activity: Activity, vararg texts: String) {
    runCatching { idleUntil { visibleTexts(activity).containsAll(texts.toList()) } }
        .onFailure { error("${activity::class.simpleName} shows ${visibleTexts(activity)}, not all of ${texts.toList()}") }
}

/** Runs the main looper until the screen shows none of [texts]; a timeout names what it shows. */
fun Screens.awaitGone(activity: Activity, vararg texts: String) {
    runCatching { idleUntil { visibleTexts(activity).none { it in texts } } }
        .onFailure { error("${activity::class.simpleName} still shows ${visibleTexts(activity)}") }
}

/** The intent the activity handed to the chooser: what the app the user picks receives. */
fun Screens.chosenIntent(activity: Activity): Intent =
    startedIntent(activity).getParcelableExtra(Intent.EXTRA_INTENT)!!

/** The device's MediaStore: the stand-in (stubs/mediastore) registered, empty, under its authority. */
fun Screens.mediaStore() {
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
}

/** A file saved into the MediaStore's [collection] with these [columns] and [bytes], as another app saves one; its uri. */
fun Screens.savedMedia(collection: Uri, bytes: ByteArray, vararg columns: Pair<String, Any>): Uri {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    return resolver.insert(collection, contentValuesOf(*columns))!!.also { uri -> resolver.openOutputStream(uri)!!.use { it.write(bytes) } }
}

/** A photo in the device's Camera album (the MediaStore stand-in, registered here). */
fun Screens.galleryPhoto(): Uri {
    mediaStore()
    return savedMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, placeholderPng().bytes,
        MediaStore.Images.Media.DISPLAY_NAME to "photo.png", MediaStore.Images.Media.MIME_TYPE to "image/png",
        MediaStore.Images.Media.WIDTH to 64, MediaStore.Images.Media.HEIGHT to 64, MediaStore.Images.Media.RELATIVE_PATH to "DCIM/Camera/")
}

/** On the choose-media page [caller] started, the user lets it read the device's media and picks the album's first item for [caller]. */
fun Screens.chooseFromAlbum(caller: Activity) {
    val request = startedIntent(caller)
    val choose = launch(request)
    idleUntil { shadowOf(choose).lastRequestedPermission != null }
    answerPermissionRequest(choose)
    val grid = choose.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.gridRecyclerView)
    fun items() = (0 until grid.childCount).map { grid.getChildViewHolder(grid.getChildAt(it)) }.filterIsInstance<LocalImageOrVideoViewHolder>()
    idleUntil { items().isNotEmpty() }
    items().first().itemView.performClick()
    idle()
    clickMenuItem(choose, R.id.finishMenuItem)
    shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(choose).resultIntent)
    idle()
}

/**
 * On the choose-media page [caller] started, which the user lets read the device's pictures: picks
 * [photo] in the system's picker, crops it, and hands it back to [caller].
 */
fun Screens.choosePhoto(caller: Activity, photo: Uri) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
    val chooseIntent = startedIntent(caller)
    val choose = launch(chooseIntent)
    awaitTexts(choose, "Select a picture")
    tap(choose, "Select a picture")
    shadowOf(choose).receiveResult(startedIntent(choose), Activity.RESULT_OK, Intent().setData(photo))
    val cropIntent = startedIntent(choose)
    val crop = launch(cropIntent)
    click(crop, R.id.doneButton)
    idleUntil { crop.isFinishing }
    shadowOf(choose).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    idleUntil { choose.isFinishing }
    shadowOf(caller).receiveResult(chooseIntent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
}
