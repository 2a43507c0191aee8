/*
 * Drives the screen for creating a new group or editing an existing one, serving as the view's
 * data source and delegate and as the delegate of the admin settings page. It holds the form state
 * (name, description, start and restricted flags, picked image) and hands it to the view through
 * getters, and each setter calls notifyDataChanged so the view re-reads it. A group passed in the
 * parameters puts it in edit mode, where Finish sends an update through the group repository;
 * without one, Continue passes the collected values to the add-member page. State is written to
 * and read back from a bundle, with model objects stored as Parcelable or as Moshi JSON.
 */
package app.quanonex.church.group.edit

import com.bumptech.glide.load.model.GlideUrl
import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.addgroupmember.AddGroupMemberController
import app.quanonex.church.api.group.UpdateGroupBody
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.group.adminsettings.GroupAdminSettingsController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.isStart
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers

class CreateOrEditGroupController(
    private val view: CreateOrEditGroupView,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    CreateOrEditGroupView.DataSource,
    CreateOrEditGroupView.Delegate,
    GroupAdminSettingsController.Delegate {

    /**
     * Read once at construction; when these parameters or their group are null the controller
     * stays in create mode.
     */
    private val parameters = view.parameters
    /**
     * A non-null group is the sole test for edit mode (see isEditing), so replacing it switches
     * which of Continue and Finish can be enabled.
     */
    private var group: Group? = null
    private var name: String? = null
    private var description: String? = null
    private var isStart: Boolean = false
    private var isRestricted: Boolean = false
    private var editedImage: LocalImage? = null
    private var editedCroppedImage: Uri? = null
    private var isUpdating: Boolean = false
    /**
     * Also reported to the view through maxLengthDescription(), so the view and the validity check
     * use the same limit.
     */
    private val maxLengthDescription: Int = 320

    /**
     * canContinue and canFinish require opposite modes, so at most one is true. Example: group
     * null, name "A", description null gives canContinue true and canFinish false.
     */
    private val canContinue: Boolean
        get() = !isEditing()
            && name.isNotNullOrBlank()
            && hasValidDescription

    private val canFinish: Boolean
        get() = isEditing()
            && name.isNotNullOrBlank()
            && hasValidDescription

    /**
     * A null description counts as valid; only one over the limit fails, e.g. 321 characters gives
     * false and disables both buttons.
     */
    private val hasValidDescription: Boolean
        get() {
            description?.let {
                return it.length <= maxLengthDescription
            }
            return true
        }

    private val signedInUser: SignedInUser?
        get() = signedInUserRepository.signedInUser

    /**
     * Either permission is enough; with no signed-in user both comparisons are false.
     */
    private val canEditAdminSettings: Boolean
        get() = signedInUser?.canCreateOrEditRestrictedGroups == true
            || signedInUser?.canCreateOrEditStartGroups == true

    /**
     * setGroup seeds the start and restricted flags from the passed group without notifying; name
     * and description are filled later in onViewCreate.
     */
    init {
        view.dataSource = this
        view.delegate = this
        setGroup(parameters?.group)
    }

    override fun canContinue(): Boolean {
        return canContinue
    }

    override fun canEditAdminSettings(): Boolean {
        return canEditAdminSettings
    }

    override fun canFinish(): Boolean {
        return canFinish
    }

    override fun description(): String? {
        return description
    }

    override fun existingImage(): Image? {
        return group?.image
    }

    override fun fileUrl(key: String): GlideUrl? {
        return fileRepository.fileUrl(key)
    }

    override fun isInEditMode(): Boolean {
        return isEditing()
    }

    override fun isUpdating(): Boolean {
        return isUpdating
    }

    override fun maxLengthDescription(): Int {
        return maxLengthDescription
    }

    override fun name(): String? {
        return name
    }

    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onChooseGroupPictureButtonClicked() {
        navigateToChooseMediaPage()
    }

    override fun onContinueButtonClicked() {
        continueIfPossible()
    }

    override fun onDescriptionChanged(description: String) {
        setDescription(description)
    }

    override fun onFinishButtonClicked() {
        finishIfPossible()
    }

    override fun onGroupAdminSettingsButtonClicked() {
        navigateToGroupAdminSettingsPageIfAllowed()
    }

    /**
     * Called back by the admin settings page; it does not notify the view, so the new flags show
     * up on the next read or when they are sent.
     */
    override fun onGroupAdminSettingsChanged(isStart: Boolean, isRestricted: Boolean) {
        this.isStart = isStart
        this.isRestricted = isRestricted
    }

    override fun onNameChanged(name: String) {
        setName(name)
    }

    /**
     * The picked image itself is not uploaded here; it is only kept and later passed to the next
     * page or back to the caller.
     */
    override fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImageUri: Uri) {
        // No notify here; setEditedCroppedImage notifies once after both fields are set.
        editedImage = localImage
        setEditedCroppedImage(croppedImageUri)
    }

    /**
     * Keeps any name or description already set and falls back to the group's values only when
     * they are null.
     */
    override fun onViewCreate() {
        super.onViewCreate()
        setName(name ?: group?.name)
        setDescription(description ?: group?.description)
    }

    /**
     * Reads the keys written by onViewSave; a missing key yields null, or false for the flags. A
     * JSON parse error is printed and rethrown, so a malformed entry aborts the restore.
     */
    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle = savedState.bundle
        // Model objects are stored as Moshi JSON, plain values directly in the bundle
        setGroup(
            if (bundle.containsKey("group")) {
                bundle.getString("group", null)?.let { json ->
                    try {
                        moshi.adapter(Group::class.java).fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                }
            } else {
                null
            }
        )
        setName(if (bundle.containsKey("name")) bundle.get("name") as String else null)
        setDescription(if (bundle.containsKey("description")) bundle.get("description") as String else null)
        // The flags from the bundle override those just seeded by setGroup.
        isStart = (if (bundle.containsKey("isStart")) bundle.get("isStart") as Boolean else null)
            ?: false
        isRestricted = (if (bundle.containsKey("isRestricted")) bundle.get("isRestricted") as Boolean else null)
            ?: false
        editedImage = if (bundle.containsKey("edittedImage")) {
            bundle.getString("edittedImage", null)?.let { json ->
                try {
                    moshi.adapter(LocalImage::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
        } else {
            null
        }
        // Set last, so its single notify also covers editedImage assigned directly above.
        setEditedCroppedImage(
            if (bundle.containsKey("edittedCroppedImage")) bundle.get("edittedCroppedImage") as Uri else null
        )
    }

    /**
     * The misspelled "edittedImage" and "edittedCroppedImage" keys must stay identical here and in
     * onViewRestore. Null fields remove their key so an older saved value cannot come back on
     * restore.
     */
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val bundle = state.bundle
        val group: Any? = this.group
        when (group) {
            null -> bundle.remove("group")
            is Parcelable -> bundle.putParcelable("group", group)
            else -> bundle.putString("group", moshi.adapter(Group::class.java).toJson(group as Group))
        }
        val name = this.name
        if (name == null) {
            bundle.remove("name")
        } else {
            bundle.putCharSequence("name", name)
        }
        val description = this.description
        if (description == null) {
            bundle.remove("description")
        } else {
            bundle.putCharSequence("description", description)
        }
        // Flags are written unconditionally because they are never null.
        bundle.putBoolean("isStart", isStart)
        bundle.putBoolean("isRestricted", isRestricted)
        val editedImage: Any? = this.editedImage
        when (editedImage) {
            null -> bundle.remove("edittedImage")
            is Parcelable -> bundle.putParcelable("edittedImage", editedImage)
            else -> bundle.putString(
                "edittedImage",
                moshi.adapter(LocalImage::class.java).toJson(editedImage as LocalImage)
            )
        }
        val editedCroppedImage = this.editedCroppedImage
        if (editedCroppedImage == null) {
            bundle.remove("edittedCroppedImage")
        } else {
            bundle.putParcelable("edittedCroppedImage", editedCroppedImage)
        }
    }

    override fun selectedImage(): Uri? {
        return editedCroppedImage
    }

    /**
     * Runs on the IO dispatcher; canFinish is checked inside the coroutine. When updateGroup
     * returns null nothing navigates; otherwise the updated group and the picked image values go
     * back to the caller.
     */
    private fun finishIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            if (!canFinish) return@launchWithSupervisorScope
            val group = updateGroup() ?: return@launchWithSupervisorScope
            view.navigateBack(
                group = group,
                localImage = editedImage,
                croppedUri = editedCroppedImage
            )
        }
    }

    /**
     * Returns null without a request when group or name is missing.
     */
    private suspend fun updateGroup(): Group? {
        val group = group ?: return null
        val name = name ?: return null
        // Blocks back navigation while the request runs. Only the failure path clears it, so after
        // success the flag stays set as the screen navigates away.
        setUpdating(true)
        return try {
            // The body carries only name, description and the two flags; the image is not part of
            // this request.
            groupRepository.updateGroup(
                groupId = group._id,
                body = UpdateGroupBody(
                    name = name,
                    description = description,
                    isRestricted = isRestricted,
                    isStart = isStart
                )
            )
        } catch (e: Exception) {
            // Errors are reported through the base controller and turned into a null result
            // instead of propagating.
            onErrorOccurred(DonkeyError(e))
            setUpdating(false)
            null
        }
    }

    private fun continueIfPossible() {
        if (!canContinue) return
        navigateToAddGroupMemberPage()
    }

    private fun isEditing(): Boolean {
        return group != null
    }

    /**
     * Back presses are ignored while an update is in progress.
     */
    private fun navigateBackIfPossible() {
        if (isUpdating) return
        view.navigateBack()
    }

    /**
     * Reached only through continueIfPossible, whose canContinue check guarantees a non-blank name
     * for the !! below.
     */
    private fun navigateToAddGroupMemberPage() {
        view.navigateToAddGroupMemberPage { controller ->
            controller as AddGroupMemberController
            controller.name = name!!
            controller.description = description
            controller.isStart = isStart
            controller.isRestricted = isRestricted
            controller.localImage = editedImage
            controller.imageUri = editedCroppedImage
        }
    }

    /**
     * Limits selection to one still image: multiple selection, GIFs and videos are all turned off.
     */
    private fun navigateToChooseMediaPage() {
        view.navigateToChooseMediaPage(
            ChooseMediaParameters(
                canSelectMultiple = false,
                excludeGIFs = true,
                excludeVideos = true
            )
        )
    }

    /**
     * Registers itself as delegate so edits return through onGroupAdminSettingsChanged, and passes
     * the current flags rather than the group's originals.
     */
    private fun navigateToGroupAdminSettingsPageIfAllowed() {
        if (!canEditAdminSettings) return
        view.navigateToGroupAdminSettingsPage { controller ->
            controller as GroupAdminSettingsController
            controller.delegate = this
            controller.group = group
            controller.isStart = isStart
            controller.isRestricted = isRestricted
        }
    }

    private fun setDescription(value: String?) {
        this.description = value
        view.notifyDataChanged()
    }

    private fun setEditedCroppedImage(value: Uri?) {
        this.editedCroppedImage = value
        view.notifyDataChanged()
    }

    /**
     * Does not notify the view. A null value leaves the flags untouched; a group with isRestricted
     * true sets the flag true until the bundle or admin settings change it.
     */
    private fun setGroup(value: Group?) {
        this.group = value
        value?.let {
            this.isStart = it.isStart()
            this.isRestricted = it.isRestricted
        }
    }

    private fun setName(value: String?) {
        this.name = value
        view.notifyDataChanged()
    }

    /**
     * Notifies so the view can reflect the in-progress state through isUpdating().
     */
    private fun setUpdating(value: Boolean) {
        this.isUpdating = value
        view.notifyDataChanged()
    }
}
