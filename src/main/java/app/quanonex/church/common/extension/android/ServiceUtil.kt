/*
 * Starts an activity from a Service. The one-argument form adds FLAG_ACTIVITY_NEW_TASK, which is
 * required outside an Activity, while the flags form replaces all flags, so callers must include
 * it themselves.
 */
package app.quanonex.church.common.extension.android

import android.app.Service
import android.content.Intent
import kotlin.reflect.KClass

fun <T : Any> Service.startActivity(activityClass: KClass<T>) {
    startActivity(Intent(this, activityClass.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun <T : Any> Service.startActivity(activityClass: KClass<T>, flags: Int) {
    val intent = Intent(this, activityClass.java)
    intent.flags = flags
    startActivity(intent)
}
