/*
 * Runs the edit-profile screen as an activity that takes every value it shows from `dataSource`
 * and reports every user action to `delegate`. After each change, `updateUI` re-reads the current
 * user and redraws the fields, the finish menu item, the profile picture and the list of function
 * fields. `parameters` is read from the launching intent as JSON exactly once, because the extra
 * is removed after reading. `navigateBack` ends the screen by encoding the edited properties and
 * the picked image as JSON result extras for the caller.
 */
package app.quanonex.church.user.editprofile

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.clearFocusAndHideKeyboard
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.children
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.setMargin
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.datetime.toLongStyleString
import app.quanonex.church.common.extension.datetimepicker.DISTANT_PAST
import app.quanonex.church.common.extension.datetimepicker.onDateSet
import app.quanonex.church.common.extension.datetimepicker.range
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.SettingView
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.cropphoto.CropImageItem
import app.quanonex.church.cropphoto.toCropImageItem
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.Address
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.model.User
import org.joda.time.LocalDate

class EditProfileViewImpl : DonkeyBaseActivity(R.layout.view_edit_profile), EditProfileView {

    /**
     * Keys for the result extras written in navigateBack: the user properties and the image item
     * are stored as JSON strings, and the cropped image is stored as a Uri.
     */
    companion object {
        const val UPDATED_USER_PROPERTIES = "updatedUserProperties"
        const val UPDATED_IMAGE_ITEM = "updatedImageItem"
        const val UPDATED_CROPPED_IMAGE = "updatedCroppedImage"
    }

    /**
     * Stays null until onCreateOptionsMenu inflates the menu, so an updateUI call before then
     * skips the enabled state through the safe call.
     */
    private var finishMenuItem: MenuItem? = null

    /**
     * The getter calls findViewById on every read and builds a new list each time. Birthday is
     * left out because its end icon depends on whether a birthday is set, not on focus.
     */
    private val textFieldsToToggleEndIconDrawable: List<TextField>
        get() = listOf(
            findViewById(R.id.editProfileFirstNameTextField),
            findViewById(R.id.editProfileLastNameTextField),
            findViewById(R.id.editProfileAboutTextField),
            findViewById(R.id.editProfilePhoneNumberTextField),
            findViewById(R.id.editProfileMobilePhoneNumberTextField),
            findViewById(R.id.editProfileStreetTextField),
            findViewById(R.id.editProfileZipCodeTextField),
            findViewById(R.id.editProfileCityTextField),
        )

    /**
     * Both must be assigned before onCreate runs, since onCreate binds delegate method references
     * and reads dataSource; reading them earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: EditProfileView.DataSource
    override lateinit var delegate: EditProfileView.Delegate

    /**
     * These getters ask dataSource on every read and cache nothing, so each validation or redraw
     * sees the latest state.
     */
    private val canFinish: Boolean
        get() = dataSource.canFinish()
    private val maxLengthAboutText: Int
        get() = dataSource.maxLengthAboutText()
    private val hasValidFirstName: Boolean
        get() = dataSource.hasValidFirstName()
    private val hasValidLastName: Boolean
        get() = dataSource.hasValidLastName()
    private val hasValidAddress: Boolean
        get() = dataSource.hasValidAddress()
    private val user: User?
        get() = dataSource.user()
    /**
     * Is null when either the user or the address is null; the address fields then receive null
     * text.
     */
    private val address: Address?
        get() = user?.address
    private val functions: List<EditProfileView.Function>
        get() = dataSource.functions()

    /**
     * Each of the three values is written under its key even when it is null, then the activity
     * closes with RESULT_OK.
     */
    override fun navigateBack(
        userProperties: UpdateUserProperties?,
        localImage: LocalImage?,
        croppedImageUri: Uri?,
    ) {
        // Dismisses the soft keyboard before the activity closes.
        hideKeyboard()

        val intent = Intent().apply {
            putExtra(
                UPDATED_USER_PROPERTIES,
                moshi.adapter(UpdateUserProperties::class.java).toJson(userProperties)
            )
            putExtra(
                UPDATED_IMAGE_ITEM,
                moshi.adapter(CropImageItem::class.java).toJson(localImage?.toCropImageItem())
            )
            putExtra(UPDATED_CROPPED_IMAGE, croppedImageUri)
        }
        setResult(RESULT_OK, intent)
        finish(transition = ModalPopActivityTransition)
    }

    /**
     * This is a one-shot read. The first access parses the "parameters" extra and later accesses
     * return null because the extra is removed. A parse failure prints the stack trace and returns
     * null, and the extra is removed in that case too.
     */
    override val parameters: EditProfileParameters? get() {
        val json = intent?.extras?.getString("parameters")
        var parameters: EditProfileParameters? = null
        if (json != null) {
            try {
                parameters = moshi.adapter(EditProfileParameters::class.java).fromJson(json)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        intent?.removeExtra("parameters")
        return parameters
    }

    /**
     * Wires every input to its delegate callback, then draws the initial state without animation.
     */
    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            navigationIconResId = R.drawable.ic_close,
            title = getString(R.string.update_profile_title)
        )

        findViewById<ImageButton>(R.id.changeGroupPictureButton).setOnClickListener {
            selectPicture()
        }
        findViewById<TextField>(R.id.editProfileFirstNameTextField).apply {
            // The error text is refreshed through a debounced listener, so the message follows
            // typing after a pause; the validity itself comes from dataSource.
            setOnErrorMessageDebouncedListener(this@EditProfileViewImpl) {
                updateFirstNameErrorMessageIfNeeded()
            }
            // The method reference binds the delegate instance that exists now, which is why
            // delegate must already be set.
            onTextChangedListener = delegate::onFirstNameChanged
        }
        findViewById<TextField>(R.id.editProfileLastNameTextField).apply {
            setOnErrorMessageDebouncedListener(this@EditProfileViewImpl) {
                updateLastNameErrorMessageIfNeeded()
            }
            onTextChangedListener = delegate::onLastNameChanged
        }
        findViewById<TextField>(R.id.editProfileAboutTextField).apply {
            // The counter limit is read from dataSource once here and is not refreshed by
            // updateUI.
            counterMaxLength = maxLengthAboutText
            onTextChangedListener = delegate::onAboutChanged
        }
        findViewById<TextField>(R.id.editProfilePhoneNumberTextField)
            .onTextChangedListener = delegate::onPhoneNumberChanged
        findViewById<TextField>(R.id.editProfileMobilePhoneNumberTextField)
            .onTextChangedListener = delegate::onMobilePhoneNumberChanged
        findViewById<SettingView>(R.id.editProfileHideEmailSettingView)
            .onCheckedChangeListener = delegate::onIsEmailAddressHiddenSettingChanged
        findViewById<TextField>(R.id.editProfileStreetTextField).apply {
            // All three address fields run the same check, so an edit in any one of them
            // re-evaluates the errors on all three.
            setOnErrorMessageDebouncedListener(this@EditProfileViewImpl) {
                updateAddressErrorMessageIfNeeded()
            }
            onTextChangedListener = delegate::onStreetNameChanged
        }
        findViewById<TextField>(R.id.editProfileZipCodeTextField).apply {
            setOnErrorMessageDebouncedListener(this@EditProfileViewImpl) {
                updateAddressErrorMessageIfNeeded()
            }
            onTextChangedListener = delegate::onZipCodeChanged
        }
        findViewById<TextField>(R.id.editProfileCityTextField).apply {
            setOnErrorMessageDebouncedListener(this@EditProfileViewImpl) {
                updateAddressErrorMessageIfNeeded()
            }
            onTextChangedListener = delegate::onCityChanged
        }
        findViewById<TextField>(R.id.editProfileBirthdayTextField).apply {
            // The birthday is chosen only through the date picker, and the end icon clears it by
            // reporting a null date.
            setOnClickListener {
                showBirthdayPicker()
            }
            onEndIconClickListener = {
                delegate.onBirthdayPicked(null)
            }
            contentDescription = getString(R.string.birthday)
        }

        updateUI(animate = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_profile, menu)
        finishMenuItem = menu.findItem(R.id.finishMenuItem)?.apply {
            icon?.setTintList(colorStateList(R.color.selector_church_specific))
        }

        // The menu exists only after onCreate, so the UI is redrawn here to apply canFinish to the
        // newly found finish item.
        updateUI(animate = false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.finishMenuItem -> delegate.onFinishButtonClicked()
        }
        // Both handled cases still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The default back behaviour is not run here, so the activity closes only if the delegate
        // leads to a finish, for example through navigateBack.
        delegate.onBackButtonClicked()
    }

    override fun onPictureSelectedAndCropped(
        localImage: LocalImage,
        croppedPictureUri: Uri,
    ) {
        // Forwards the picked and cropped picture to the delegate, which later shows up through
        // dataSource.profilePicture in updateProfilePicture.
        delegate.onPictureChosenAndCropped(localImage, croppedPictureUri)
    }

    override fun updateUI(animate: Boolean) {
        // With no user, nothing is redrawn, and that includes the finish item's enabled state.
        val user = user ?: return

        if (animate) {
            // The about field is excluded from the transition, so changes to its size are not
            // animated.
            beginDelayedTransition(
                transition = ParallelAutoTransition().excludeTarget(
                    findViewById<TextField>(R.id.editProfileAboutTextField),
                    true
                ),
            )
        }

        finishMenuItem?.isEnabled = canFinish
        updateProfilePicture()
        findViewById<TextField>(R.id.editProfileFirstNameTextField).text = user.firstName
        findViewById<TextField>(R.id.editProfileLastNameTextField).text = user.lastName
        findViewById<TextField>(R.id.editProfileAboutTextField).text = user.about
        findViewById<TextField>(R.id.editProfileBirthdayTextField).text =
            user.birthday?.toLongStyleString(context = this)
        findViewById<TextField>(R.id.editProfilePhoneNumberTextField).text = user.phoneNumber
        findViewById<TextField>(R.id.editProfileMobilePhoneNumberTextField).text =
            user.mobilePhoneNumber
        // When the address is hidden, the field shows the localised "hidden" text instead of the
        // address.
        findViewById<TextField>(R.id.editProfileEmailAddressTextField).text =
            if (user.isEmailAddressHidden) getString(R.string.hidden) else user.emailAddress
        findViewById<SettingView>(R.id.editProfileHideEmailSettingView).isChecked =
            user.isEmailAddressHidden
        findViewById<TextField>(R.id.editProfileStreetTextField).text = address?.street
        findViewById<TextField>(R.id.editProfileZipCodeTextField).text = address?.zipCode
        findViewById<TextField>(R.id.editProfileCityTextField).text = address?.city
        // The function fields and end icons are updated after all text is set, so the icon
        // visibility matches the final birthday value.
        updateFunctionsIfNeeded()
        toggleEndIconVisibility()
    }

    private fun selectPicture() {
        delegate.onChangeProfilePictureButtonClicked()
    }

    private fun showBirthdayPicker() {
        // The picker opens on the current birthday or on today, and its range ends today, so no
        // future date can be picked.
        val birthdayLocalDate = user?.birthday ?: LocalDate.now()
        Dialogs.datePicker(birthdayLocalDate).onDateSet { localDate ->
            delegate.onBirthdayPicked(localDate)
        }.range(
            DISTANT_PAST.toLocalDate(),
            LocalDate.now(),
        ).show(
            supportFragmentManager,
            "DatePickerDialog",
        )
    }

    /**
     * Runs only from updateUI, so focus changes between redraws do not update these icons here.
     */
    private fun toggleEndIconVisibility() {
        findViewById<TextField>(R.id.editProfileBirthdayTextField).isEndIconVisible =
            user?.birthday != null
        textFieldsToToggleEndIconDrawable.forEach {
            it.isEndIconVisible = it.hasFocus()
        }
    }

    private fun updateProfilePicture() {
        // A locally picked image takes precedence over the stored one, which is loaded through
        // dataSource.fileUrl using its key. If neither exists, the image view is left as it is.
        val localImageUri = dataSource.profilePicture()
        val userImage = user?.image
        if (localImageUri != null) {
            findViewById<ImageView>(R.id.profilePictureImageView).loadImage(localImageUri)
        } else if (userImage != null) {
            findViewById<ImageView>(R.id.profilePictureImageView).loadImage(dataSource.fileUrl(userImage.key))
        }
    }

    /**
     * Clears the error when dataSource reports the name as valid.
     */
    private fun updateFirstNameErrorMessageIfNeeded() {
        findViewById<TextField>(R.id.editProfileFirstNameTextField).apply {
            error =
                if (hasValidFirstName) null else getString(R.string.empty_first_name)
        }
    }

    private fun updateLastNameErrorMessageIfNeeded() {
        findViewById<TextField>(R.id.editProfileLastNameTextField).apply {
            error =
                if (hasValidLastName) null else getString(R.string.empty_last_name)
        }
    }

    /**
     * A field shows an error only when the whole address is invalid and that field is blank. For
     * example, with street "Main St" and blank zip and city while hasValidAddress is false, only
     * zip and city get errors. If dataSource reports the address as valid, all three errors are
     * cleared.
     */
    private fun updateAddressErrorMessageIfNeeded() {
        findViewById<TextField>(R.id.editProfileStreetTextField).apply {
            error =
                if (!hasValidAddress && !text.isNotNullOrBlank()) getString(R.string.empty_address) else null
        }
        findViewById<TextField>(R.id.editProfileZipCodeTextField).apply {
            error =
                if (!hasValidAddress && !text.isNotNullOrBlank()) getString(R.string.empty_zip_code) else null
        }
        findViewById<TextField>(R.id.editProfileCityTextField).apply {
            error =
                if (!hasValidAddress && !text.isNotNullOrBlank()) getString(R.string.empty_city) else null
        }
    }

    /**
     * Matches the container's children to the current functions by tag, which is the function id.
     * It updates fields that exist, appends missing ones, and then removes any leftover fields.
     */
    private fun updateFunctionsIfNeeded() {
        functions.forEach { savedFunction ->
            // Function text fields are tagged with their function id
            var textField: TextField? =
                findViewById<LinearLayout>(R.id.editProfileFunctionsContainer).findViewWithTag(
                    savedFunction.id
                )
            if (textField == null) {
                textField = createFunctionTextField(savedFunction)
                findViewById<LinearLayout>(R.id.editProfileFunctionsContainer).addView(textField)
            } else {
                // Existing fields have their text overwritten from the function value on every
                // redraw.
                textField.text = savedFunction.value
            }
            val hasValue = savedFunction.value.isNotBlank()
            val clearIcon = if (hasValue) drawable(R.drawable.ic_clear) else null
            // The first margin is 0dp when the field has a value and shows the clear icon, and
            // 56dp when the value is blank and no icon is shown.
            textField.setMargin(if (hasValue) dp(0) else dp(56), dp(24), dp(16), 0)
            textField.setImageDrawable(clearIcon)
            textField.imageContentDescription = getString(R.string.clear_function)
            // The 50-character limit is set on every pass, for new fields and existing fields
            // alike.
            textField.maxLength = 50
        }

        // Remove text fields of functions that no longer exist
        findViewById<LinearLayout>(R.id.editProfileFunctionsContainer).children
            .forEach { view ->
                if (view.tag !in functions.map { it.id }) {
                    // Any child whose tag is not a current function id is removed, including
                    // children without a tag. The id list is rebuilt from dataSource for each
                    // child.
                    findViewById<LinearLayout>(R.id.editProfileFunctionsContainer).removeView(view)
                }
            }
    }

    /**
     * The tag set here is what updateFunctionsIfNeeded uses to find this field again.
     */
    private fun createFunctionTextField(function: EditProfileView.Function): TextField {
        return TextField(this).apply {
            tag = function.id
            text = function.value
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_NEXT
            imageTintList = colorStateList(R.color.churchSpecificColor)
            textInputLayoutHint = getString(R.string.function)
            // Tapping the image clears focus and hides the keyboard before reporting the deletion
            // by id.
            onImageClickListener = {
                clearFocusAndHideKeyboard()
                delegate.onFunctionDeleted(function.id)
            }
            // Every edit is reported with the function id, so the delegate knows which function
            // changed.
            onTextChangedListener = { text ->
                delegate.onFunctionTextChanged(function.id, text)
            }
        }
    }
}
