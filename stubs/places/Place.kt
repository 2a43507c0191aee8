// A stand-in for the Places SDK's Place (see Places.kt): the one field the app asks for.
package com.google.android.libraries.places.api.model

class Place(val address: String?) {
    enum class Field { ADDRESS }
}
