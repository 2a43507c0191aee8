/*
 * Charity record whose display name becomes a localized string resource when its name equals the
 * DEFAULT_CHARITY marker; other charities show their stored name.
 */
package app.quanonex.church.model

import android.content.res.Resources
import app.quanonex.church.R

data class Charity(val id: Int, val name: String, val description: String) {
    fun getName(resources: Resources): String = when (isDefaultCharity()) {
        true -> resources.getString(R.string.default_charity_name)
        false -> name
    }

    fun isDefaultCharity(): Boolean = name == "DEFAULT_CHARITY"
}
