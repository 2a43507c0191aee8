/*
 * Maps each Denomination to the strings and drawables the app shows for it, each helper choosing
 * with a when over the enum. churchMemberListName and wordUsedForChurch have no else branch, so a
 * new constant stops them compiling until it is handled. The other two helpers send any new
 * constant to their else branch.
 */
package app.quanonex.church.model

import android.content.Context

import app.quanonex.church.R

/**
 * The kind of congregation a Church is; it chooses the wording and icons the app uses for it.
 */
enum class Denomination {
    CHURCH,
    CATHOLIC,
    EVANGELICAL,
    ORGANIZATION,
    JEWISH
}

fun Denomination.churchMemberListName(context: Context): String {
    val id = when (this) {
        Denomination.CHURCH -> R.string.page_church_member_list
        Denomination.CATHOLIC -> R.string.page_church_member_list_catholic
        Denomination.EVANGELICAL -> R.string.page_church_member_list_evangelical
        Denomination.ORGANIZATION -> R.string.page_church_member_list_organization
        Denomination.JEWISH -> R.string.page_church_member_list_jewish
    }
    return context.getString(id)
}

/**
 * Only ORGANIZATION gets its own message. Every other denomination fills groupName and the word
 * from wordUsedForChurch into one shared message; for CATHOLIC that word is the church_catholic
 * string.
 */
fun Denomination.firstPostInHomeGroupMessage(context: Context, groupName: String): String =
        when (this) {
            Denomination.ORGANIZATION ->
                context.getString(
                        R.string.first_post_in_home_group_message_for_organization,
                        groupName
                )
            else -> {
                val church = wordUsedForChurch(context)
                context.getString(
                        R.string.first_post_in_home_group_message_denomination_specific,
                        groupName,
                        church
                )
            }
        }

/**
 * Only JEWISH gets the synagogue selector; all others share the church one.
 */
fun Denomination.myChurchIconResId(context: Context): Int =
        when (this) {
            Denomination.JEWISH -> R.drawable.selector_navigation_item_my_synagogue
            else -> R.drawable.selector_navigation_item_my_church
        }

fun Denomination.wordUsedForChurch(context: Context) = when (this) {
    // Both share the protestant wording.
    Denomination.CHURCH, Denomination.EVANGELICAL -> context.getString(R.string.church_protestant)
    Denomination.CATHOLIC -> context.getString(R.string.church_catholic)
    Denomination.ORGANIZATION -> context.getString(R.string.church_organisation)
    Denomination.JEWISH -> context.getString(R.string.church_jewish)
}
