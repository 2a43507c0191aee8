package app.quanonex.church.api

import app.quanonex.church.common.extension.json.getMoshi
import mg.h_2

val h_2.donkeyApiErrorBody: DonkeyApiErrorBody?
get() {
    val string = this.response()?.c?.string()
    // A missing or unparsable body yields null; the exception is printed, not rethrown.
    return try {
        string?.let {
            getMoshi().a(DonkeyApiErrorBody::class.java).a(it)
        }

    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        null
    }
}
