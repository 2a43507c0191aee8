/*
 * Adds a charityId shortcut that reads the wrapped charity's id.
 */
@file:JvmName("CharityViewModelKt")

package app.quanonex.church.main.giving.charity.list

val CharityViewModel.charityId: Int
    get() = this.charity.id
