/*
 * Builds a deferred error handler for the activity. Nothing runs until the returned lambda is
 * invoked, so the snackbar's shown state is read at that moment, not when the lambda is built. A
 * host lookup failure shows the internet snackbar. Cancellations and Glide load failures are
 * dropped. Any other case turns into a localized message, which goes to showErrorMessageIfPossible
 * together with the button type and callback.
 */
package app.quanonex.church.donkey

import app.quanonex.church.R
import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.choosemedia.ChooseMediaController
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventController
import com.bumptech.glide.load.engine.GlideException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * Every parameter may be null. A null exception is none of the excluded types. So with the
 * snackbar hidden, exception = null and errorMessageType = null reach the final else and show the
 * generic "something went wrong" text.
 */
internal fun DonkeyBaseActivity.notifyErrorOccurredAction(
    exception: Exception?,

    errorMessageType: ErrorMessageType?,

    messageButtonType: MessageButtonType?,

    callback: (() -> Unit)?,
): () -> Unit = {
    when {
        // A host lookup failure shows the internet snackbar instead of a message. While that
        // snackbar is shown, both branches are skipped and no error is shown.
        exception is UnknownHostException && !internetConnectionSnackbar.isShown -> {
            internetConnectionSnackbar.show()
        }

        // Cancellations, including coroutine ones, and image load failures stay silent.
        exception !is CancellationException && exception !is GlideException && !internetConnectionSnackbar.isShown -> {
            // errorMessageType takes priority over the exception. Any listed type picks its fixed
            // string even when the exception is a DonkeyApiException carrying its own message.
            val errorMessage = when (errorMessageType) {
                ErrorMessageType.EXPIRED_FORGOT_PASSWORD_REQUEST -> getString(R.string.message_expired_forgot_password_request)
                ErrorMessageType.EXPIRED_CONFIRMATION_CODE -> getString(R.string.message_expired_confirmation_code)
                ErrorMessageType.INVALID_CONFIRMATION_CODE -> getString(R.string.message_invalid_confirmation_code)
                ErrorMessageType.INVALID_CURRENT_PASSWORD -> getString(R.string.message_invalid_current_password)
                ErrorMessageType.INVALID_IBAN -> getString(R.string.message_invalid_iban)
                ErrorMessageType.FILE_TOO_LARGE -> getString(R.string.file_too_large_message)
                // Both limits reuse one string and differ only in the count.
                ErrorMessageType.SELECT_MULTIPLE_MEDIA_LIMIT_EXCEEDED -> getString(
                    R.string.select_multiple_media_limit_exceeded_message,
                    ChooseMediaController.SELECT_MULTIPLE_MEDIA_LIMIT.toString()
                )

                ErrorMessageType.SELECT_MULTIPLE_PDFS_LIMIT_EXCEEDED -> getString(
                    R.string.select_multiple_media_limit_exceeded_message,
                    CreateOrEditEventController.SELECT_MULTIPLE_PDFS_LIMIT.toString()
                )

                ErrorMessageType.UNABLE_TO_OPEN_FILE -> getString(R.string.unable_to_open_file)
                // Both amount-cap messages format the literal 7500f through formatAsCurrency.
                // Changing the cap means editing both branches.
                ErrorMessageType.MAXIMUM_CREDIT_AMOUNT_EXCEEDED -> getString(
                    R.string.wallet_add_money_maximum_amount_error_text,
                    7500f.formatAsCurrency()
                )

                ErrorMessageType.MAXIMUM_DONATION_AMOUNT_EXCEEDED -> getString(
                    R.string.donation_maximum_amount_error_text,
                    7500f.formatAsCurrency()
                )

                ErrorMessageType.PIN_DOES_NOT_MATCH -> getString(R.string.pin_does_not_match)
                ErrorMessageType.WRONG_PIN -> getString(R.string.pin_wrong)
                ErrorMessageType.UPDATE_NOTIFICATION_SETTINGS_FAILED -> getString(R.string.update_notification_settings_failed)
                ErrorMessageType.LOADING_GROUPS_FAILED -> getString(R.string.loading_groups_failed)
                ErrorMessageType.LOADING_POSTS_FAILED -> getString(R.string.loading_posts_failed)

                ErrorMessageType.LOADING_BALANCE_OR_CHARITIES_FAILED -> getString(
                    R.string.message_failed_to_get_balance_and_charities
                )

                else -> {
                    // The fallback depends on the exception type. A DonkeyApiException whose
                    // localizedMessage is null falls back to the generic text. A DonkeyException's
                    // message is used with no fallback. Anything else, including a null exception,
                    // gets the generic text.
                    when (exception) {
                        is DonkeyApiException -> exception.localizedMessage(this)
                            ?: getString(R.string.message_something_went_wrong)
                        is DonkeyException -> exception.localizedMessage(this)
                        else -> getString(R.string.message_something_went_wrong)
                    }
                }
            }
            showErrorMessageIfPossible(errorMessage, messageButtonType, callback)
        }
    }
}
