package app.quanonex.church.model

import android.annotation.SuppressLint

/**
 * The build type is fixed to production, so only the batch chooses the host, unless the system
 * property church.baseUrl points the app at another backend (the stand-in on this machine).
 */
val Church.baseUrl: String
    get() {
        System.getProperty("church.baseUrl")?.let { return it }
        val buildType = "production"
        return when {
            buildType == "development" -> "https://testing.parishapp.example"
            buildType == "staging" -> "https://staging.parishapp.example"
            batch == Batch.FIRST -> "https://parishapp.example"
            else -> "https://church.parishapp.example"
        }
    }

/**
 * Follows the same rule as baseUrl, with separate giving hosts.
 */
val Church.givingUrl: String
    get() {
        val buildType = "production"
        return when {
            buildType == "development" -> "https://giving-testing.parishapp.example"
            buildType == "staging" -> "https://giving-staging.parishapp.example"
            batch == Batch.FIRST -> "https://giving.parishapp.example"
            else -> "https://give.parishapp.example"
        }
    }

/**
 * The default-locale uppercase triggers the lint warning; an unknown name makes valueOf throw
 * IllegalArgumentException.
 */
@SuppressLint("DefaultLocale")
fun String.toChurch(): Church = Church.valueOf(uppercase())
