/*
 * Builds a localized message for one information type, settles which button and callback go with
 * it, and hands all three to the activity's showInformativeMessageIfPossible. Callers construct it
 * with the type, activity, format arguments and optional overrides, then invoke it as a function.
 * Only the group and event types use parameters; the permission types format with the app name
 * instead.
 */
package app.quanonex.church.donkey

import app.quanonex.church.R

/**
 * Shows the informative message for [informationMessageType]. Denied permissions default to an
 * open-settings button and callback.
 */
internal class DonkeyBaseActivityNotifyInformationMessage(
    private val informationMessageType: InformationMessageType,
    private val viewModel: DonkeyBaseActivity,
    private val parameters: Array<String>,
    private val messageButtonType: MessageButtonType?,
    private val callback: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // This when is an expression with no else branch, so adding an enum constant fails
        // compilation until it gets a message here.
        val message = when (informationMessageType) {
            InformationMessageType.ACCOUNT_CONFIRMED -> viewModel.getString(R.string.message_account_confirmed)
            InformationMessageType.CONFIRM_ACCOUNT_EMAIL_SEND_AGAIN ->
                viewModel.getString(R.string.message_confirm_account_email_send_again)
            InformationMessageType.FORGOT_PASSWORD_EMAIL_SEND_AGAIN ->
                viewModel.getString(R.string.message_reset_password_email_send_again)
            InformationMessageType.PASSWORD_SUCCESSFULLY_CHANGED ->
                viewModel.getString(R.string.message_password_successfully_changed)
            // parameters are spread as format arguments, so their count and order must suit this
            // string's placeholders.
            InformationMessageType.EVENT_SUCCESSFULLY_CREATED ->
                viewModel.getString(R.string.agenda_created_event_confirmation, *parameters)
            InformationMessageType.MFA_CONFIRMATION_CODE_SEND_AGAIN ->
                viewModel.getString(R.string.two_steps_verification_confirmation_code_send_again)
            InformationMessageType.GROUP_ACCESS_REQUESTED ->
                viewModel.getString(R.string.added_to_group_pending, *parameters)
            InformationMessageType.GROUP_ACCESS_REQUEST_WITHDRAWN ->
                viewModel.getString(R.string.user_access_request_withdrawn, *parameters)
            InformationMessageType.ADDED_TO_GROUP -> viewModel.getString(
                R.string.added_to_group, *parameters
            )
            // The app name, not parameters, fills the placeholder for both permission messages.
            InformationMessageType.ANDROID_CAMERA_PERMISSION_DENIED ->
                viewModel.getString(
                    R.string.camera_permission_description,
                    viewModel.getString(R.string.app_name)
                )
            InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED -> viewModel.getString(
                R.string.storage_permission_description,
                viewModel.getString(R.string.app_name)
            )
        }

        // A caller's non-null button always wins; for example, CAMERA_PERMISSION_DENIED with null
        // falls back to OPEN_SETTINGS, while ACCOUNT_CONFIRMED with null stays null.
        val finalMessageButtonType = messageButtonType ?: when (informationMessageType) {
            InformationMessageType.ANDROID_CAMERA_PERMISSION_DENIED,
            InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED ->
                MessageButtonType.OPEN_SETTINGS
            else -> null
        }

        // navigateToAppSettingsCallback is only called when no callback was passed and the type is
        // a permission denial.
        val finalCallback = callback ?: when (informationMessageType) {
            InformationMessageType.ANDROID_CAMERA_PERMISSION_DENIED,
            InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED ->
                viewModel.navigateToAppSettingsCallback()
            else -> null
        }

        // The message is built regardless; whether it appears is left to this method.
        viewModel.showInformativeMessageIfPossible(
            message, finalMessageButtonType, finalCallback
        )
    }
}
