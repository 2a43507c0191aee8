/*
 * Extension helpers on Context that wrap Android system services and framework builders:
 * notification presets, Activity lookup, a connectivity check, explicit Intents, clipboard,
 * chooser and screen size. They hold no state and only read from or call into the receiving
 * Context.
 */
package app.quanonex.church.common.extension.android

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.quanonex.church.R
import kotlin.reflect.KClass

/**
 * Builds but does not post the notification. BigTextStyle lets long messages expand, and
 * auto-cancel dismisses it on tap. Group key and summary are set only when non-null, so by default
 * the notification is ungrouped.
 */
fun Context.defaultNotificationBuilder(
    channelId: String,
    title: String?,
    message: String?,
    groupKey: String? = null,
    isGroupSummary: Boolean? = null,
): NotificationCompat.Builder {
    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    return NotificationCompat.Builder(this, channelId).apply {
        setContentTitle(title)
        setContentText(message)
        setStyle(NotificationCompat.BigTextStyle().bigText(message))
        color = ContextCompat.getColor(this@defaultNotificationBuilder, R.color.churchSpecificColor)
        setSound(soundUri)
        setTicker(title)
        setSmallIcon(R.drawable.ic_notification)
        priority = NotificationCompat.PRIORITY_DEFAULT
        setAutoCancel(true)
        groupKey?.let(::setGroup)
        isGroupSummary?.let(::setGroupSummary)
    }
}

/**
 * Follows baseContext through ContextWrappers until an Activity turns up, and returns null at a
 * context that is neither, such as the application context.
 */
val Context.activity: Activity?
    get() = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity
        else -> null
    }

val Context.downloadManager: DownloadManager
    get() {
        return getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

val Context.hasInternetConnection: Boolean
    get() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network counts only with Wi-Fi, cellular or Ethernet transport,
        // and missing capabilities give false. Older versions accept only CONNECTED, and no active
        // network counts as DISCONNECTED.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            networkCapabilities?.run {
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } ?: false
        } else {
            when (connectivityManager.activeNetworkInfo?.detailedState ?: NetworkInfo.DetailedState.DISCONNECTED) {
                NetworkInfo.DetailedState.CONNECTED -> true
                else -> false
            }
        }
    }

val Context.notificationManager: NotificationManagerCompat
    get() {
        return NotificationManagerCompat.from(this)
    }

/**
 * The extras map goes through the Map overload of putExtras, and flags, when given, replace
 * existing flags rather than being added to them.
 */
fun <T : Any> Context.Intent(
    activityClass: KClass<T>,
    action: String,
    extras: Map<String, Any>,
    flags: Int? = null,
): Intent {
    return Intent(this, activityClass.java).apply {
        this.action = action
        putExtras(extras)
        flags?.let(::setFlags)
    }
}

fun Context.chooseActivityIfPossible(intent: Intent, title: String?) {
    val chooser = Intent.createChooser(intent, title)

    // Only the original intent is checked; when no app handles it, nothing starts and nothing is
    // reported.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(chooser)
    }
}

fun Context.copyToClipboardAndShowToast(label: String, text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, text)
    clipboard.setPrimaryClip(clip)
    // The label is used as the clip description and is also formatted into the toast text.
    Toast.makeText(this, getString(R.string.copied, label), Toast.LENGTH_SHORT).show()
}

val Context.screenWidthInPixels: Int
    get() {
        return resources.displayMetrics.widthPixels
    }
