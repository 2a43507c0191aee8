// A stand-in for the Places SDK's autocomplete screen (see Places.kt): a field holding the initial
// query and a button; the place returned is the address the user typed.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class AutocompleteActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val query = EditText(this).apply {
            hint = "Address"
            setText(intent.getStringExtra(Autocomplete.EXTRA_QUERY))
        }
        val done = Button(this).apply {
            text = "Use this address"
            setOnClickListener {
                setResult(RESULT_OK, intent.putExtra(Autocomplete.EXTRA_ADDRESS, query.text.toString()))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(query)
            addView(done)
        })
    }

    companion object {
        const val RESULT_ERROR = 2
    }
}
