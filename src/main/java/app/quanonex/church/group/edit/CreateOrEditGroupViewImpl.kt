/*
 * Android screen for creating or editing a group that holds no state of its own: it reads every
 * value from dataSource and forwards each user action (picture button, name and description edits,
 * admin settings row, menu items, back) to delegate. updateUI re-reads the data source and pushes
 * the values into the menu items, text fields, picture and admin row. Both lateinit properties
 * must be assigned before onCreate runs, because onCreate reads isInEditMode and wires the
 * listeners to delegate. Results go back to the calling screen through navigateBack as intent
 * extras.
 */
package app.quanonex.church.group.edit

import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.addgroupmember.AddGroupMemberViewImpl
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.cropphoto.CropImageItem
import app.quanonex.church.cropphoto.toCropImageItem
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.group.adminsettings.GroupAdminSettingsViewImpl
import app.quanonex.church.model.Group
import app.quanonex.church.model.LocalImage
import android.widget.ImageView
import app.quanonex.church.common.ui.TextField

class CreateOrEditGroupViewImpl :
  DonkeyBaseActivity(R.layout.view_create_or_edit_group),
  CreateOrEditGroupView {

  override lateinit var dataSource: CreateOrEditGroupView.DataSource
  override lateinit var delegate: CreateOrEditGroupView.Delegate

  /**
   * These stay null until onCreateOptionsMenu runs, so updateUI uses safe calls and skips the menu
   * on earlier calls.
   */
  private var continueMenuItem: MenuItem? = null
  private var finishMenuItem: MenuItem? = null
  private var activityIndicatorMenuItem: MenuItem? = null

  /**
   * Each getter asks dataSource again on every read and caches nothing, so updateUI always shows
   * current values.
   */
  private val canContinue get() = dataSource.canContinue()
  private val canEditAdminSettings get() = dataSource.canEditAdminSettings()
  private val canFinish get() = dataSource.canFinish()
  private val description get() = dataSource.description()
  private val maxLengthDescription get() = dataSource.maxLengthDescription()
  private val name get() = dataSource.name()
  private val isInEditMode get() = dataSource.isInEditMode()
  private val isUpdating get() = dataSource.isUpdating()

  /**
   * A newly selected image wins over the existing one, and the existing image is loaded from the
   * URL that dataSource.fileUrl builds from its key. The "choose picture" hint shows only when
   * neither image exists.
   */
  private fun updateImageView() {
    val selectedImage = dataSource.selectedImage()
    val existingImage = dataSource.existingImage()
    if (selectedImage != null)
      findViewById<ImageView>(R.id.groupPictureImageView).loadImage(selectedImage)

    else if (existingImage != null)
      findViewById<ImageView>(R.id.groupPictureImageView).loadImage(dataSource.fileUrl(existingImage.key))

    val hasImage = selectedImage != null || existingImage != null
    findViewById<View>(R.id.chooseGroupPictureTextView).isVisible = !hasImage
  }

  /**
   * The extra is removed after the first read, so a second read returns null. It is also removed
   * when the JSON fails to parse; the stack trace is printed and null is returned.
   */
  override val parameters
    get(): CreateOrEditGroupParameters? = run {
      val json = intent?.extras?.getString("parameters")
      val parameters = json?.let {
        try {
          moshi.adapter(CreateOrEditGroupParameters::class.java).fromJson(it)
        } catch (e: Exception) {
          e.printStackTrace()
          null
        }
      }
      intent?.removeExtra("parameters")
      parameters
    }

  /**
   * The group travels as Moshi JSON, or as a null extra, and the cropped image Uri is put directly
   * as a Parcelable extra.
   */
  override fun navigateBack(group: Group?, image: LocalImage?, uri: Uri?) {
    this.hideKeyboard()
    val intent = Intent().apply {
      putExtra(UPDATED_GROUP, if (group != null) moshi.adapter(Group::class.java).toJson(group) else null)
      putExtra(UPDATED_IMAGE_ITEM, moshi.adapter(CropImageItem::class.java).toJson(image?.toCropImageItem()))
      putExtra(UPDATED_CROPPED_IMAGE, uri)
    }
    setResult(RESULT_OK, intent)
    finish(ModalPopActivityTransition)
  }

  override fun navigateToAddGroupMemberPage(controllerPreparationHandler: (Any) -> Unit) {
    startActivity(
      AddGroupMemberViewImpl::class,
      controllerPreparationHandler,
      PushActivityTransition
    )
  }

  override fun navigateToGroupAdminSettingsPage(controllerPreparationHandler: (Any) -> Unit) {
    startActivity(
      GroupAdminSettingsViewImpl::class,
      controllerPreparationHandler,
      PushActivityTransition
    )
  }

  /**
   * Back is routed to the delegate instead of closing the screen, so the delegate decides when to
   * leave.
   */
  override fun onBackPressed() {
    delegate.onBackButtonClicked()
  }

  /**
   * The title depends on edit mode. The description counter limit is set once here and is not
   * refreshed by updateUI.
   */
  override fun onCreate() {
    super.onCreate()
    this.initialiseToolbar(
      R.drawable.ic_close,
      getString(if (isInEditMode) R.string.edit_group else R.string.create_group_title)
    )
    findViewById<View>(R.id.groupPictureButton).setOnClickListener { delegate.onChooseGroupPictureButtonClicked() }
    findViewById<TextField>(R.id.groupNameTextField).onTextChangedListener = { delegate.onNameChanged(it) }
    findViewById<TextField>(R.id.groupDescriptionTextField).run {
      onTextChangedListener = { delegate.onDescriptionChanged(it) }
      counterMaxLength = maxLengthDescription
    }
    findViewById<View>(R.id.groupAdminSettingsItem).setOnClickListener { delegate.onGroupAdminSettingsButtonClicked() }
    updateUI(animate = false)
  }

  /**
   * updateUI runs again here because the menu items did not exist yet during the call in onCreate.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.create_or_edit_group, menu)
    this.continueMenuItem = menu.findItem(R.id.createOrEditGroupContinueMenuItem)
    this.finishMenuItem = menu.findItem(R.id.createOrEditGroupFinishMenuItem)
    this.activityIndicatorMenuItem = menu.findItem(R.id.createOrEditGroupActivityIndicatorMenuItem)
    activityIndicatorMenuItem?.setActionView(R.layout.menu_activity_indicator)
    updateUI(animate = false)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> delegate.onBackButtonClicked()
      R.id.createOrEditGroupContinueMenuItem -> delegate.onContinueButtonClicked()
      R.id.createOrEditGroupFinishMenuItem -> delegate.onFinishButtonClicked()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri) {
    delegate.onPictureSelectedAndCropped(localImage, croppedImage)
  }

  /**
   * The description field is left out of the transition. For example, in edit mode with isUpdating
   * true, Continue and Finish are both hidden and only the activity indicator shows. In create
   * mode, only Continue appears, enabled by canContinue.
   */
  override fun updateUI(animate: Boolean) {
    if (animate)
      this.beginDelayedTransition(ParallelAutoTransition().excludeTarget(findViewById<TextField>(R.id.groupDescriptionTextField), true))
    continueMenuItem?.isEnabled = canContinue
    continueMenuItem?.isVisible = !isInEditMode
    finishMenuItem?.isEnabled = canFinish
    finishMenuItem?.isVisible = !isUpdating && isInEditMode
    activityIndicatorMenuItem?.isVisible = isUpdating
    updateImageView()
    // These lines write the data source's name and description into the fields on every update,
    // replacing what the fields currently show.
    findViewById<TextField>(R.id.groupNameTextField).text = name
    findViewById<TextField>(R.id.groupDescriptionTextField).text = description
    // GONE also removes the row from layout, so the views below move up.
    findViewById<View>(R.id.groupAdminSettingsItem).run { visibility = if (canEditAdminSettings) View.VISIBLE else View.GONE }
  }

  companion object {
    /**
     * The caller must read the returned extras with these keys.
     */
    const val UPDATED_GROUP = "updatedUserProperties"
    const val UPDATED_IMAGE_ITEM = "updatedImageItem"
    const val UPDATED_CROPPED_IMAGE = "updatedCroppedImage"
  }
}
