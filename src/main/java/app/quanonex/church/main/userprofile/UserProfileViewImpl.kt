/*
 * Renders a user's profile screen: a detail header with picture, name, functions and about text, a
 * list of profile items and a grid of groups, all read on demand from dataSource. Button taps and
 * group selections go to delegate, which calls back into the navigate methods to start the
 * edit-profile, settings or group-detail activities. Edits come back through editProfileLauncher
 * as JSON and Parcelable extras, are decoded here and are handed to delegate. dataSource must be
 * assigned before onCreate, because onCreate binds dataSource::fileUrl and renders the user at
 * once.
 */
package app.quanonex.church.main.userprofile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.core.view.postDelayed
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.putParameters
import app.quanonex.church.common.extension.android.useTintForLightStatusBar
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.FancyDetailView
import app.quanonex.church.common.ui.media.ImageButtonWithTitle
import app.quanonex.church.common.ui.recyclerview.EasyGridRecyclerView
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.cropphoto.CropImageItem
import app.quanonex.church.cropphoto.toLocalImage
import app.quanonex.church.donkey.DonkeyBaseView
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.model.hasAbout
import app.quanonex.church.model.hasFunctions
import app.quanonex.church.model.name
import app.quanonex.church.settings.SettingsViewImpl
import app.quanonex.church.user.detail.UserDetailRecyclerViews
import app.quanonex.church.user.editprofile.EditProfileParameters
import app.quanonex.church.user.editprofile.EditProfileViewImpl
import com.google.android.material.textview.MaterialTextView

class UserProfileViewImpl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    DonkeyBaseView(context, attrs, defStyleAttr), UserProfileView {

    override lateinit var delegate: UserProfileView.Delegate
    override lateinit var dataSource: UserProfileView.DataSource

    private lateinit var userDetailRecyclerViews: UserDetailRecyclerViews
    /**
     * These getters query dataSource on every access, so each read reflects its current state;
     * hasGroups triggers a fresh groups() call.
     */
    private val canSeeGroups get() = dataSource.canSeeGroups()
    private val groups get() = dataSource.groups()
    private val hasGroups get() = groups.isNotEmpty()

    /**
     * Registered while the view is constructed, because androidx requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private val editProfileLauncher = donkeyActivity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A result with no data intent carries no changes and is ignored.
        if (it.data == null) return@registerForActivityResult

        // Decoding failures are printed and turned into null, so a malformed extra skips the
        // profile update.
        val parameters = it.data?.getStringExtra("updatedUserProperties")?.let { json ->
            try {
                moshi.adapter(UpdateUserProperties::class.java).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        if (parameters != null) {
            // A result can arrive before delegate is assigned, so delivery is retried once after
            // 100 ms; delegate must be set by then or the lateinit access throws.
            if (::delegate.isInitialized) {
                delegate.onProfileEdited(parameters)
            } else {
                postDelayed(100) {
                    delegate.onProfileEdited(parameters)
                }
            }
        }

        // The picture is handled independently of the properties, so a result may carry both,
        // either or neither.
        val imageItem = it.data?.getStringExtra("updatedImageItem")?.let { json ->
            try {
                moshi.adapter(CropImageItem::class.java).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        val image = imageItem?.toLocalImage()
        val croppedImage = it.data?.getParcelableExtra<Uri>("updatedCroppedImage")
        // Both the decoded item and the cropped Uri are needed; if either is missing, the picture
        // update is dropped.
        if (image != null && croppedImage != null) {
            if (::delegate.isInitialized) {
                delegate.onPictureSelectedAndCropped(image, croppedImage)
            } else {
                postDelayed(100) {
                    delegate.onPictureSelectedAndCropped(image, croppedImage)
                }
            }
        }
    }

    override fun navigateToEditProfilePage(parameters: EditProfileParameters) {
        // Parameters travel to the edit screen as a JSON string, matching how its results are
        // decoded in editProfileLauncher.
        val intent = Intent(context, EditProfileViewImpl::class.java).putParameters(
            moshi.adapter(EditProfileParameters::class.java).toJson(parameters)
        )
        editProfileLauncher.launch(intent, null)
        overridePendingTransition(ModalPushActivityTransition)
    }

    /**
     * A cropped local Uri takes precedence over the stored Image, which needs dataSource.fileUrl
     * to be resolved.
     */
    private fun updateImage(image: Image?, croppedImage: Uri?) {
        if (croppedImage != null) {
            fancyDetailView.updateImage(croppedImage)
        } else {
            fancyDetailView.updateImage(image, dataSource::fileUrl)
        }
    }

    override fun navigateToSettingsPage() {
        startActivity(SettingsViewImpl::class, ModalPushActivityTransition)
    }

    override fun navigateToGroupDetailsPage(controllerPreparationHandler: (Any) -> Unit) {
        // The handler is passed through so the caller can prepare the group-detail controller.
        startActivity(GroupDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun onCreate() {
        super.onCreate()

        // The layout must be inflated first, because every view getter below looks its view up by
        // id.
        addSubview(R.layout.view_user_profile)

        editProfileButton.setOnClickListener { delegate.onEditProfileButtonClicked() }
        changeProfilePictureButton.setOnClickListener { delegate.onChangeProfilePictureButtonClicked() }
        settingsButton.setOnClickListener { delegate.onSettingsButtonClicked() }

        val activity = activity
        // One UserDetailRecyclerViews instance serves as both data source and delegate for both
        // lists, so they share its user and groups.
        userDetailRecyclerViews = UserDetailRecyclerViews(activity, itemsRecyclerView, groupsRecyclerView)
        userDetailRecyclerViews.fileUrl = dataSource::fileUrl
        userDetailRecyclerViews.onGroupSelected = { delegate.onGroupSelected(it) }
        itemsRecyclerView.dataSource = userDetailRecyclerViews
        itemsRecyclerView.delegate = userDetailRecyclerViews
        groupsRecyclerView.dataSource = userDetailRecyclerViews
        groupsRecyclerView.delegate = userDetailRecyclerViews
        // The first render is not animated, and the header starts from the user's stored image
        // rather than a cropped one.
        updateUI(false)
        updateImage(user?.image, null)
    }

    override fun onAppear() {
        super.onAppear()
        // The status bar tint is switched off while this screen is shown and turned back on in
        // onDisappear.
        activity.useTintForLightStatusBar = false
    }

    override fun onDisappear() {
        super.onDisappear()
        activity.useTintForLightStatusBar = true
    }

    override fun notifyImageChanged(image: Image?, uri: Uri?) {
        // The image change is forwarded to the UI thread before any view is touched.
        onUiThread {
            updateImage(image, uri)
        }
    }

    override fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri) {
        // This uses the same deferral as the result launcher when delegate is not yet assigned.
        if (::delegate.isInitialized) {
            delegate.onPictureSelectedAndCropped(localImage, croppedImage)
        } else {
            postDelayed(100) {
                delegate.onPictureSelectedAndCropped(localImage, croppedImage)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun updateUI(fromBackground: Boolean) {

        // Without a user, nothing is updated and the views keep their previous state.
        val user = user ?: return

        // Animate relayout
        if (fromBackground) {
            // The two lists are excluded from the transition, so only the layout changes of the
            // other views are animated.
            val transition = ParallelAutoTransition()
                .excludeTarget(itemsRecyclerView, true)
                .excludeTarget(groupsRecyclerView, true)
            beginDelayedTransition(transition)
        }

        fancyDetailView.isSubtitleVisible = user.hasFunctions
        fancyDetailView.isDescriptionVisible = user.hasAbout
        // Functions are joined into one subtitle, e.g. ["Elder", "Choir"] becomes "Elder ∙ Choir".
        fancyDetailView.updateUI(
            name,
            user.functions.joinToString(" ∙ "),
            user.about
        )
        userDetailRecyclerViews.user = user
        userDetailRecyclerViews.groups = groups
        // The divider appears only when the user has profile items to list.
        dividerView2.isVisible = userDetailRecyclerViews.hasProfileItems
        // The groups section needs both permission and at least one group, e.g. canSeeGroups true
        // with an empty list hides both views.
        groupsTitleTextView.isVisible = canSeeGroups && hasGroups
        groupsRecyclerView.isVisible = canSeeGroups && hasGroups
    }

    /**
     * Each read queries dataSource again; updateUI reads it once into a local so that one render
     * uses a single user.
     */
    private val user get() = dataSource.user()
    private val name get() = user?.name

    /**
     * View lookups run on each access without caching, and they find views only after onCreate has
     * inflated the layout.
     */
    private val fancyDetailView get() = findViewById<FancyDetailView>(R.id.userProfileFancyDetailView)
    private val editProfileButton get() = findViewById<ImageButtonWithTitle>(R.id.userProfileEditProfileButton)
    private val changeProfilePictureButton get() = findViewById<ImageButtonWithTitle>(R.id.userProfileChangeProfilePictureButton)
    private val settingsButton get() = findViewById<ImageButtonWithTitle>(R.id.userProfileSettingsButton)
    private val itemsRecyclerView get() = findViewById<EasyRecyclerView>(R.id.userProfileItemsRecyclerView)
    private val groupsTitleTextView get() = findViewById<MaterialTextView>(R.id.userProfileGroupsTitleTextView)
    private val groupsRecyclerView get() = findViewById<EasyGridRecyclerView>(R.id.userProfileGroupsRecyclerView)
    private val dividerView2 get() = findViewById<View>(R.id.userProfileDividerView2)
}
