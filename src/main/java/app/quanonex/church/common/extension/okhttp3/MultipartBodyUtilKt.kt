/*
 * Adds a form field only when its value isn't null, and returns the builder either way for
 * chaining.
 */
package app.quanonex.church.common.extension.okhttp3

import okhttp3.MultipartBody

fun MultipartBody.Builder.addFormDataPartWithOptionalValue(
    name: String,
    value: String?
): MultipartBody.Builder {
    if (value != null) {
        this.addFormDataPart(name, value)
    }

    return this
}
