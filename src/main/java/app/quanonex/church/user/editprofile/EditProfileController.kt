/*
 * Drives an edit-profile screen by holding the user being edited plus working copies of its
 * properties, address, function list and chosen picture, answering the view's data queries and
 * turning its events into edits. Assigning a non-null user reseeds the property and address
 * copies, and each handler replaces a copy and then calls view.notifyDataChanged(). The function
 * list tries to keep one spare blank row for typing until the maximum is reached. State goes into
 * a BetterBundle in onViewSave and comes back in onViewRestore, mostly as Moshi JSON strings.
 * finish() drops empty functions and hands the edited properties back only when they differ from
 * the original user.
 */
package app.quanonex.church.user.editprofile

import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.Address
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.model.User
import app.quanonex.church.model.emptyUpdateUserProperties
import app.quanonex.church.model.isComplete
import app.quanonex.church.model.isNullOrBlank
import app.quanonex.church.model.toUpdateUserProperties
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.user.editprofile.EditProfileView.Function
import com.squareup.moshi.Types
import org.joda.time.LocalDate
import kotlin.random.Random

class EditProfileController(
    private val view: EditProfileView,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    EditProfileView.DataSource,
    EditProfileView.Delegate
{

    /*====================================================*
     * ---------------- INSTANCE FIELDS ----------------- «
     *====================================================*/

    private val parameters = view.parameters
    // hasReachedMaxFunctions compares with ==, so it is true only at exactly 3 rows.
    private val maxFunctions = 3

    // A non-null user overwrites any in-progress property and address edits, while null leaves
    // them untouched; onViewRestore depends on this by assigning user first and the restored edits
    // afterwards.
    private var user: User? = null
        set(value) {
            field = value
            value?.let {
                editedUserProperties = it.toUpdateUserProperties()
                // Falls back to an empty Address so the street, zip and city handlers always have
                // an object to copy.
                editedAddress = editedUserProperties.address ?: Address()
            }
        }

    // Every reassignment, including the one in onViewRestore, refreshes the view; changing a row's
    // value in place does not.
    private var functions: List<EditProfileView.Function> = listOf()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    // Working copy that user() overlays on the user and that finish() compares against the
    // original.
    private var editedUserProperties = emptyUpdateUserProperties()

    private var editedAddress = Address()

    // Kept only to be saved, restored and passed on by finish(); unlike editedCroppedImage it
    // triggers no refresh.
    private var editedImage: LocalImage? = null

    private var editedCroppedImage: Uri? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /*====================================================*
     * ------------------ CONSTRUCTORS ------------------ «
     *====================================================*/

    init {
        // Registered before user is set; the user setter itself never notifies the view.
        view.dataSource = this
        view.delegate = this
        user = parameters?.user
    }

    /*====================================================*
     * ---------------- COMPUTED FIELDS ----------------- «
     *====================================================*/

    private val hasReachedMaxFunctions get() =
        functions.size == maxFunctions

    private val hasValidFirstName get() =
        editedUserProperties.firstName.isNotNullOrBlank()

    private val hasValidLastName get() =
        editedUserProperties.lastName.isNotNullOrBlank()

    /** Content in the address property is either empty or valid. */
    private val hasValidAddress get() =
        editedAddress.isNullOrBlank() || editedAddress.isComplete()

    /** Can not have more than [maxLengthAboutText] characters. */
    private val hasValidAboutText get() =
        (editedUserProperties.about ?: "").length <= maxLengthAboutText

    // All four checks must hold; canFinish() exposes this, but finish() does not consult it.
    private val canFinish get() =
        hasValidFirstName && hasValidLastName && hasValidAddress && hasValidAboutText

    /*====================================================*
     * ------------- INTERFACE IMPLEMENTATIONS ---------- «
     *====================================================*/

    /** Override: {@link EditProfileView.DataSource} */
    override fun fileUrl(key: String?) =
        fileRepository.fileUrl(key)

    // Null when no user is loaded; otherwise the user with editedUserProperties applied through
    // copyProperties.
    override fun user() = user?.copyProperties(editedUserProperties)

    override fun canFinish() = canFinish

    override fun hasValidFirstName() = hasValidFirstName

    override fun hasValidLastName() = hasValidLastName

    override fun functions() = functions

    override fun profilePicture() = editedCroppedImage

    // Read only through getters called after construction, so its place after the init block does
    // not affect them.
    private val maxLengthAboutText = 320

    override fun maxLengthAboutText() = maxLengthAboutText

    override fun hasValidAddress() = hasValidAddress

    /*====================================================*
     * ----------------- EVENT HANDLING ------------------ «
     *====================================================*/

    /** Override: {@link EditProfileView.Delegate} */
    override fun onViewCreate() {
        // The qualified super picks DonkeyController's implementation.
        super<DonkeyController>.onViewCreate()
        // Abort if the view is created but no user is available.
        val user = this.user ?: return
        // Setup the initial (empty) functions state.
        if(functions.isEmpty()) {
            functions = user.functions.map { Function(generateRandomId(), it) }
            if(!hasReachedMaxFunctions)
                functions += createEmptyFunction()
        }
    }

    // Keys whose value is null are removed so an older saved value cannot come back on restore.
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        // Values a Bundle can't hold directly are stored as JSON.
        val user = this.user
        state.bundle.let { bundle ->
            when (user) {
                null -> bundle.remove("user")
                is CharSequence -> bundle.putCharSequence("user", user)
                is Parcelable -> bundle.putParcelable("user", user)
                else -> bundle.putString("user", moshi.adapter(User::class.java).toJson(user))
            }
        }
        // A List normally reaches the else branch and is written with a raw List adapter;
        // onViewRestore reads it with a parameterized List<Function> type and casts the stored
        // value to String.
        val functions = this.functions
        state.bundle.let { bundle ->
            when (functions) {
                is CharSequence -> bundle.putCharSequence("functions", functions)
                is Parcelable -> bundle.putParcelable("functions", functions)
                else -> bundle.putString("functions", moshi.adapter(List::class.java).toJson(functions))
            }
        }
        state.bundle.putString(
            "editedUserProperties",
            moshi.adapter(UpdateUserProperties::class.java).toJson(editedUserProperties)
        )
        state.bundle.putString("editedAddress", moshi.adapter(Address::class.java).toJson(editedAddress))
        val editedImage = this.editedImage
        state.bundle.let { bundle ->
            if (editedImage == null)
                bundle.remove("edittedImage")
            else
                bundle.putString("edittedImage", moshi.adapter(LocalImage::class.java).toJson(editedImage))
        }
        // A Uri is not a CharSequence, so it normally goes through putParcelable; onViewRestore
        // casts it straight back to Uri.
        val editedCroppedImage = this.editedCroppedImage
        state.bundle.let { bundle ->
            when (editedCroppedImage) {
                null -> bundle.remove("edittedCroppedImage")
                is CharSequence -> bundle.putCharSequence("edittedCroppedImage", editedCroppedImage)
                else -> bundle.putParcelable("edittedCroppedImage", editedCroppedImage)
            }
        }
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        // Only a JSON string is read back; a missing key gives null, which leaves the edits below
        // untouched.
        user = savedState.bundle.let { bundle ->
            if (bundle.containsKey("user")) {
                bundle.getString("user", null)?.let {
                    try {
                        moshi.adapter(User::class.java).fromJson(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A parse failure is printed and rethrown, so a corrupt user string aborts
                        // the restore.
                        throw e
                    }
                }
            } else null
        }
        val functionsJson = savedState.bundle.let { bundle ->
            if (bundle.containsKey("functions")) bundle.get("functions") as String else null
        }
        // Unlike the other fields, a parse failure here yields an empty list, which lets
        // onViewCreate reseed rows from the user.
        functions = functionsJson?.let {
            try {
                val type = Types.newParameterizedType(List::class.java, EditProfileView.Function::class.java)
                moshi.adapter<List<EditProfileView.Function>>(type).fromJson(it)
            } catch (e: Exception) {
                null
            }
        } ?: emptyList()
        // Assigned after user, so a restored value replaces what the user setter derived; a
        // missing key resets to empty properties.
        editedUserProperties = savedState.bundle.let { bundle ->
            if (bundle.containsKey("editedUserProperties")) {
                bundle.getString("editedUserProperties", null)?.let {
                    try {
                        moshi.adapter(UpdateUserProperties::class.java).fromJson(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                }
            } else null
        } ?: emptyUpdateUserProperties()
        editedAddress = savedState.bundle.let { bundle ->
            if (bundle.containsKey("editedAddress")) {
                bundle.getString("editedAddress", null)?.let {
                    try {
                        moshi.adapter(Address::class.java).fromJson(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                }
            } else null
        } ?: Address()
        editedImage = savedState.bundle.let { bundle ->
            if (bundle.containsKey("edittedImage")) {
                bundle.getString("edittedImage", null)?.let {
                    try {
                        moshi.adapter(LocalImage::class.java).fromJson(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                }
            } else null
        }
        editedCroppedImage = savedState.bundle.let { bundle ->
            if (bundle.containsKey("edittedCroppedImage")) bundle.get("edittedCroppedImage") as Uri else null
        }
    }

    // Leaves without passing properties, image or uri, unlike finish().
    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onChangeProfilePictureButtonClicked() =
        navigateToChoosePage()

    override fun onIsEmailAddressHiddenSettingChanged(isHidden: Boolean) {
        // Each single-field handler copies one field and goes through changeUser so the view
        // refreshes.
        changeUser(editedUserProperties.copy(isEmailAddressHidden = isHidden))
    }

    override fun onFirstNameChanged(firstName: String) {
        changeUser(editedUserProperties.copy(firstName = firstName))
    }

    override fun onLastNameChanged(lastName: String) {
        changeUser(editedUserProperties.copy(lastName = lastName))
    }

    override fun onPhoneNumberChanged(phoneNumber: String) {
        changeUser(editedUserProperties.copy(phoneNumber = phoneNumber))
    }

    override fun onMobilePhoneNumberChanged(mobilePhoneNumber: String) {
        changeUser(editedUserProperties.copy(mobilePhoneNumber = mobilePhoneNumber))
    }

    override fun onBirthdayPicked(date: LocalDate?) {
        changeUser(editedUserProperties.copy(birthday = date))
    }

    override fun onFunctionTextChanged(id: Int, value: String) {
        changeFunctionText(id, value)
    }

    override fun onFunctionDeleted(id: Int) {
        deleteFunction(id)
    }

    // Address handlers go through changeAddress, which also mirrors the address into
    // editedUserProperties.
    override fun onStreetNameChanged(streetName: String) {
        changeAddress(editedAddress.copy(street = streetName))
    }

    override fun onZipCodeChanged(zipCode: String) {
        changeAddress(editedAddress.copy(zipCode = zipCode))
    }

    override fun onCityChanged(city: String) {
        changeAddress(editedAddress.copy(city = city))
    }

    override fun onAboutChanged(about: String) {
        changeUser(editedUserProperties.copy(about = about))
    }

    override fun onFinishButtonClicked() {
        finish()
    }

    // Both are set together, and only the cropped Uri's setter refreshes the view.
    override fun onPictureChosenAndCropped(localImage: LocalImage, croppedImage: Uri) {
        editedImage = localImage
        editedCroppedImage = croppedImage
    }

    /*====================================================*
     * ---------------- PRIVATE METHODS ----------------- «
     *====================================================*/

    private fun changeUser(user: UpdateUserProperties) {
        editedUserProperties = user
        view.notifyDataChanged()
    }

    // For example, clearing the last filled address field keeps editedAddress as a blank Address
    // but stores null in the properties, once isNullOrBlank() reports it blank.
    private fun changeAddress(address: Address) {
        // Update the address.
        editedAddress = address
        // Now change the same address in the user object.
        // If the edited address object is completely blank, then save
        // it on the user object as null.
        editedUserProperties = editedUserProperties.copy(
            address = if (editedAddress.isNullOrBlank()) null else editedAddress
        )
        view.notifyDataChanged()
    }

    // Example with [A "x", B ""] and typing "y" into B: B is updated in place, no other blank
    // exists, size 2 is below 3, so a new blank C is appended. Clearing A afterwards finds C as
    // the spare blank and removes it, leaving A as the blank. At 3 rows with the others filled,
    // the edited row just stays as typed, even if blank.
    private fun changeFunctionText(id: Int, text: String) {
        // Update the text of the changed function.
        functions.firstOrNull { it.id == id }?.value = text
        // Find the empty function.
        val emptyFunction = findEmptyFunction(id)
        // At the maximum of three, no blank is added, so all three can be filled.
        if(text.isBlank() && emptyFunction != null)
            // Reassigning the list is what refreshes the view here; the in-place change above does
            // not.
            functions = functions - emptyFunction
        else if(hasReachedMaxFunctions)
            // Just refresh the view.
            view.notifyDataChanged()
        else {
            if(emptyFunction == null)
                // If there is no empty function, add it.
                functions = functions + createEmptyFunction()
                // The function has changed, but it is still not empty.
                // Don't do anything.
        }
    }

    // Example: [A "x", B "y", C "z"] and deleting B finds no other blank, so the result is [A, C,
    // new blank]; since one row is removed before one is added, the size never grows past the
    // previous count.
    private fun deleteFunction(id: Int) {
        val remainingFunctions = functions.filter {
            it.id != id
        }
        // Searches the list before removal but skips the deleted id, so only a blank among the
        // remaining rows counts.
        val emptyFunction = findEmptyFunction(id)
        if(emptyFunction == null)
            functions = remainingFunctions + createEmptyFunction()
        else
            functions = remainingFunctions
    }

    // Excludes the row being edited or deleted so it is never counted as the spare blank.
    private fun findEmptyFunction(possibleDuplicateId: Int): Function? =
        functions.firstOrNull { it.value.isBlank() && it.id != possibleDuplicateId }

/*==========================================
    ---------------- HELPERS ---------------
  ==========================================*/

    private fun createEmptyFunction() = Function(id = generateRandomId(), value = "")

    // Ids are only ever compared for equality, in changeFunctionText, deleteFunction and
    // findEmptyFunction.
    private fun generateRandomId() = Random.nextInt()

    private fun finish() {
        // Rows that are not isNotEmpty are dropped and the rest are reduced to their text before
        // the comparison below.
        editedUserProperties = editedUserProperties.copy(
            functions = functions
                .filter { it.isNotEmpty }
                .map { it.value }
        )
        // Properties are passed only when they differ from the original user's; with no edits this
        // is null, while image and uri are passed as they stand.
        view.navigateBack(
            properties = if (editedUserProperties != user?.toUpdateUserProperties()) editedUserProperties else null,
            image = editedImage,
            uri = editedCroppedImage
        )
    }

    private fun navigateToChoosePage() {
        view.navigateToChooseMediaPage(ChooseMediaParameters(false, true, true))
    }
}
