package app.quanonex.church.common.extension.okhttp3

import hf.v_2

/**
 * A null value adds no part at all, not an empty one. Returns this for chaining.
 */
fun v_2.a_2.addFormDataPartWithOptionalValue(
    name: String,
    value: String?
): v_2.a_2 {
    if (value != null) {
        this.a(name, value)
    }

    return this
}
