/*
 * Builds the app's dialogs with the AlertDialog style and the Material date and time pickers. The
 * alert and confirmation builders return an unshown builder for callers to extend, the list
 * helpers show themselves at once and hand the picked row to a callback, and the pickers are
 * returned unshown with no listener attached. The stop-charity prompt reuses the confirmation
 * builder and turns its button or cancel callbacks into a suspended Boolean result.
 */
package app.quanonex.church.common.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.core.content.ContextCompat
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.SendMailIntent
import app.quanonex.church.common.extension.android.getApplicationIcon
import app.quanonex.church.common.extension.android.getApplicationName
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.datetimepicker.firstDayOfWeek
import app.quanonex.church.common.extension.datetimepicker.positiveButtonTitle
import app.quanonex.church.common.extension.datetimepicker.range
import app.quanonex.church.common.extension.datetimepicker.vibrateOnChange
import app.quanonex.church.common.ui.widget.SimpleListAdapter
import app.quanonex.church.common.ui.widget.SimpleListItem
import app.quanonex.church.model.Charity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime

object Dialogs {
    /**
     * Returns the builder without showing it, so callers can add buttons or listeners before
     * calling show.
     */
    fun alert(context: Context, title: String? = null, message: String? = null): MaterialAlertDialogBuilder {
        return MaterialAlertDialogBuilder(context, R.style.AlertDialog)
            .setTitle(title)
            .setMessage(message)
    }

    fun confirmation(
        context: Context,
        title: String? = null,
        message: String? = null,
        positiveText: String? = null,
        negativeText: String? = null,
        neutralText: String? = null,
        onPositive: (() -> Unit)? = null,
        onNeutral: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ): MaterialAlertDialogBuilder {
        // Every button forwards its click to the matching optional callback; when a callback is
        // null, a click only closes the dialog.
        return MaterialAlertDialogBuilder(context, R.style.AlertDialog)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ ->
                onPositive?.invoke()
            }
            .setNegativeButton(negativeText) { _, _ ->
                onNegative?.invoke()
            }
            .setNeutralButton(neutralText) { _, _ ->
                onNeutral?.invoke()
            }
    }

    /**
     * The default is evaluated on each call, so omitting the date opens the picker on today's date
     * at the moment of the call.
     */
    fun datePicker(date: LocalDate = DateTime.now().toLocalDate()): DatePickerDialog {
        val year = date.year
        // Joda months run from 1 to 12 while the picker expects 0 to 11, so March (3) is passed as
        // 2.
        val month = date.monthOfYear - 1
        val day = date.dayOfMonth
        // A null listener is passed, so a caller only gets the picked date through a listener it
        // sets itself.
        return DatePickerDialog.newInstance(null, year, month, day)
            .positiveButtonTitle(R.string.ok)
            .firstDayOfWeek(1)
            .vibrateOnChange(false)
            .range()
    }

    fun mailApps(
        context: Context,
        onAppSelected: (Intent) -> Unit
    ) {
        val pm = context.packageManager
        // Lists every activity that resolves the send-mail intent; if none do, the dialog opens
        // with an empty list.
        val apps = pm.queryIntentActivities(SendMailIntent(""), 0)
        val adapter = SimpleListAdapter(context, apps.map { app ->
            SimpleListItem(
                app.getApplicationName(pm),
                app.getApplicationIcon(pm)
            )
        })
        // The click position indexes apps directly, which works because the adapter rows were
        // mapped from that same list in the same order.
        MaterialAlertDialogBuilder(context)
            .setAdapter(adapter) { _, position ->
                val intent = pm.getLaunchIntentForPackage(
                    apps[position].activityInfo.applicationInfo.packageName
                ) ?: return@setAdapter
                // The caller receives the app's launch intent, not the mail intent used for the
                // query.
                onAppSelected(intent)
            }
            .show()
    }

    fun selectPicture(context: Context, onAppSelected: (SimpleListItem) -> Unit) {
        // Both rows use the same icon, so callers tell them apart by the item they receive, for
        // example by its title.
        val simpleListItems = listOf(
            SimpleListItem(
                "Foto maken",
                ContextCompat.getDrawable(context, R.drawable.ic_phone)
            ),
            SimpleListItem(
                "Foto selecteren",
                ContextCompat.getDrawable(context, R.drawable.ic_phone)
            )
        )
        val adapter = SimpleListAdapter(context, simpleListItems)
        MaterialAlertDialogBuilder(context)
            .setAdapter(adapter) { dialogInterface: DialogInterface?, i: Int ->
                val item = simpleListItems[i]
                onAppSelected(item)
            }
            .show()
    }

    fun timePicker(time: LocalTime = DateTime.now().toLocalTime()): TimePickerDialog {
        val hour = time.hourOfDay
        val minute = time.minuteOfHour
        // The final true turns on 24-hour mode, so 14:05 is shown as 14:05 and not as 2:05 PM.
        return TimePickerDialog.newInstance(null, hour, minute, true)
            .vibrateOnChange(false)
    }

    suspend fun showConfirmStopCharityDialog(activity: Activity, charity: Charity): Boolean {
        // Suspends until a button is tapped or the dialog is cancelled, which resumes with false.
        // The positive button is labelled cancel and resumes
        // with false. The negative button is the stop confirmation and resumes with true.
        return suspendCoroutine { cont ->
            activity.onUiThread {
                // A button click dismisses the dialog rather than cancelling it, so the cancel
                // listener and a button callback never both resume the continuation.
                Dialogs
                    .confirmation(
                        activity,
                        title = activity.getString(R.string.are_you_sure),
                        message = activity.getString(R.string.message_stop_charity, charity.getName(activity.resources)),
                        positiveText = activity.getString(R.string.cancel),
                        negativeText = activity.getString(R.string.donation_stop_confirm),
                        onPositive = { cont.resume(false) },
                        onNegative = { cont.resume(true) }
                    )
                    .setOnCancelListener { cont.resume(false) }
                    .show()
            }
        }
    }
}
