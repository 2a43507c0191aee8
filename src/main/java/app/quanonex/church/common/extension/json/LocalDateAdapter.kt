/*
 * Lets the shared Moshi instance read Joda LocalDate fields from JSON strings via toLocalDate and
 * write them back with getIsoString.
 */
package app.quanonex.church.common.extension.json

import app.quanonex.church.common.extension.datetime.getIsoString
import app.quanonex.church.common.extension.datetime.toLocalDate
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.joda.time.LocalDate

class LocalDateAdapter {
    @FromJson
    fun fromJson(jsonString: String): LocalDate? {
        return jsonString.toLocalDate()
    }

    @ToJson
    fun toJson(value: LocalDate): String {
        return value.getIsoString()
    }
}
