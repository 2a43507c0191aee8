/*
 * Lets the shared Moshi instance read Joda DateTime fields from JSON strings via toDateTime and
 * write them back with getIsoString.
 */
package app.quanonex.church.common.extension.json

import app.quanonex.church.common.extension.datetime.getIsoString
import app.quanonex.church.common.extension.datetime.toDateTime
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.joda.time.DateTime

class DateTimeAdapter {
    @FromJson
    fun fromJson(jsonString: String): DateTime? {
        return jsonString.toDateTime()
    }

    @ToJson
    fun toJson(value: DateTime): String {
        return value.getIsoString()
    }
}
