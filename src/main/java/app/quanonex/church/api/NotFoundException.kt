/*
 * Turns a not-found error into a localized message by matching the resolved error type against one
 * string resource per kind of missing item, with a generic message for anything else.
 */
package app.quanonex.church.api

import android.content.Context
import app.quanonex.church.R
import retrofit2.Response

class NotFoundException(response: Response<*>, errorBody: DonkeyApiErrorBody): DonkeyApiException(response, errorBody) {
    override fun localizedMessage(context: Context): String {
        // type is looked up from the code on each call; a code absent from the enum gives null,
        // which no named branch matches, so it lands in else.
        return when (type) {
            // The signed-in user and any other user share one message, so codes 4000 and 4014 read
            // the same to the user.
            DonkeyApiErrorTypes.SIGNED_IN_USER_NOT_FOUND,
            DonkeyApiErrorTypes.USER_NOT_FOUND -> {
                context.getString(R.string.message_user_not_found)
            }
            DonkeyApiErrorTypes.GROUP_NOT_FOUND -> {
                context.getString(R.string.group_not_found_message)
            }
            DonkeyApiErrorTypes.GROUP_MEMBER_NOT_FOUND -> {
                context.getString(R.string.group_member_not_found_message)
            }
            DonkeyApiErrorTypes.POST_NOT_FOUND -> {
                context.getString(R.string.post_not_found_message)
            }
            DonkeyApiErrorTypes.COMMENT_NOT_FOUND -> {
                context.getString(R.string.comment_not_found_message)
            }
            DonkeyApiErrorTypes.CHARITY_NOT_FOUND -> {
                context.getString(R.string.charity_not_found_message)
            }
            DonkeyApiErrorTypes.FUNDRAISER_NOT_FOUND -> {
                context.getString(R.string.fundraiser_not_found_message)
            }
            DonkeyApiErrorTypes.FILE_NOT_FOUND -> {
                context.getString(R.string.file_not_found_message)
            }
            DonkeyApiErrorTypes.EVENT_NOT_FOUND -> {
                context.getString(R.string.event_not_found_message)
            }
            else -> {
                context.getString(R.string.message_something_went_wrong)
            }
        }
    }
}
