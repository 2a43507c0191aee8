/*
 * Factory functions build ready-to-start Intents for dialing, mail, browsing, maps, calendar
 * entries, sharing and picking files, along with Intent extensions for reading picked URIs and
 * adding extras. putParameters stores a JSON string under the "parameters" extra, and
 * getParameters parses it back with Moshi into the requested type, consuming the extra.
 */
package app.quanonex.church.common.extension.android

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.Settings
import app.quanonex.church.common.extension.datetime.toDateTimeAtEndOfDay
import app.quanonex.church.common.extension.json.moshi
import org.joda.time.LocalDate

fun CallPhoneNumberIntent(phoneNumber: String): Intent {
    val uri = Uri.parse("tel:$phoneNumber")

    return Intent(Intent.ACTION_DIAL, uri)
}

fun ChoosePdfIntent(): Intent {
    return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "application/pdf"
        addCategory(Intent.CATEGORY_OPENABLE)
    }
}

fun ChoosePictureIntent(allowMultiple: Boolean = false): Intent {
    return Intent(Intent.ACTION_PICK).apply {
        type = "image/*"
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
    }
}

fun ChooseVideoIntent(allowMultiple: Boolean = false): Intent {
    return Intent(Intent.ACTION_PICK).apply {
        type = "video/*"
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*"))
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
    }
}

fun OpenAppSettingsIntent(context: Context): Intent {
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
}

fun OpenBrowserIntent(url: String): Intent {
    return Intent(Intent.ACTION_VIEW, Uri.parse(url))
}

/**
 * Creates an all-day event from the start of the date to toDateTimeAtEndOfDay, repeated every year
 * by the RRULE. The title also fills the description.
 */
fun SaveBirthdayToCalendar(date: LocalDate, title: String?): Intent {
    return Intent(Intent.ACTION_INSERT)
        .setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.toDateTimeAtStartOfDay().millis)
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.toDateTimeAtEndOfDay().millis)
        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
        .putExtra(CalendarContract.Events.TITLE, title)
        .putExtra(CalendarContract.Events.DESCRIPTION, title)
        .putExtra(CalendarContract.Events.RRULE, "FREQ=YEARLY")
}

fun SendMailIntent(emailAddress: String): Intent {
    val uri = Uri.parse("mailto:$emailAddress")

    return Intent(Intent.ACTION_SENDTO, uri)
}

fun SendTextIntent(text: String? = null, activityInfo: ActivityInfo? = null): Intent {
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        text?.let { putExtra(Intent.EXTRA_TEXT, it) }
        // A given ActivityInfo names that exact component, so the intent opens that app directly
        // instead of letting the system pick.
        activityInfo?.let { setClassName(it.applicationInfo.packageName, it.name) }
    }

    return sendIntent
}

fun ShowMapsIntent(latitude: Double, longitude: Double): Intent {
    val uri = Uri.parse("geo:$latitude,$longitude")

    return Intent(Intent.ACTION_VIEW, uri)
}

fun ShowMapsIntent(address: String): Intent {
    // Coordinates 0,0 with a q query search for the address, and Uri.encode escapes it, e.g. "Main
    // St 1" becomes "Main%20St%201".
    val uri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")

    return Intent(Intent.ACTION_VIEW, uri)
}

fun ShowPdfIntent(uri: Uri): Intent {
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // Grants the viewer temporary read access to the content URI.
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
}

// Parameters are read once: the extra is removed afterwards.
inline fun <reified T : Any> Intent.getParameters(): T? {
    val json = extras?.getString("parameters")
    var parameters: T? = null
    if (json != null) {
        // Reified T lets T::class.java select the Moshi adapter at runtime. A missing extra or
        // failed parsing yields null, with the error printed.
        try {
            val moshi = moshi
            parameters = moshi.adapter(T::class.java).fromJson(json)
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    removeExtra("parameters")
    return parameters
}

fun Intent.getUriFromData(): List<Uri> {
    val clipData = this.clipData
    val data = this.data

    // clipData takes precedence over data. Items without a URI are skipped, so a clipData with
    // none gives an empty list even if data is set.
    return when {
        clipData != null -> {
            val uris = mutableListOf<Uri>()
            for (i in 0 until clipData.itemCount)
                clipData.getItemAt(i).uri?.let(uris::add)
            uris
        }
        data != null -> listOf(data)
        else -> emptyList()
    }
}

/**
 * Fills a new Bundle from the map with += and passes it to the Bundle overload of putExtras, which
 * adds to the existing extras.
 */
fun Intent.putExtras(extras: Map<String, Any>): Intent {
    val bundle = Bundle()
    bundle += extras

    return this.putExtras(bundle)
}

fun Intent.putParameters(parameters: String?): Intent {
    // A null string leaves the intent unchanged, so getParameters later returns null.
    return if (parameters != null) putExtra("parameters", parameters) else this
}
