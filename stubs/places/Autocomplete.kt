// A stand-in for the Places SDK's autocomplete entry points (see Places.kt): the intent that opens
// the stand-in search screen, and the place or status it returns.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {
    internal const val EXTRA_QUERY = "places.query"
    internal const val EXTRA_ADDRESS = "places.address"
    internal const val EXTRA_STATUS = "places.status"

    class IntentBuilder(private val mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        private var initialQuery: String? = null

        fun setInitialQuery(query: String?) = apply { initialQuery = query }

        fun build(context: Context): Intent =
            Intent(context, AutocompleteActivity::class.java).putExtra(EXTRA_QUERY, initialQuery)
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent) = Place(intent.getStringExtra(EXTRA_ADDRESS))

    @JvmStatic
    fun getStatusFromIntent(intent: Intent) = Status(Status.RESULT_INTERNAL_ERROR.statusCode, intent.getStringExtra(EXTRA_STATUS))
}
