// A stand-in for the Places SDK (com.google.android.libraries.places), which is served only in
// versions this toolchain can't take: just the members the app calls, for tests and tries on this
// machine. Nothing is sent to a server.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    private var apiKey: String? = null

    /** Keeps the key; the stand-in needs no more to start. */
    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }
}
