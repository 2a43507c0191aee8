/*
 * Drives the charity detail screen by answering the view's data queries, reacting to its button
 * events and reporting edits and stops to an optional delegate. The view is wired to this
 * controller in init, so its dataSource and delegate are set before any lifecycle callback.
 * Editing opens the create-or-edit page with this controller as its delegate, so changes come back
 * through onCharityUpdated, refresh the view and are passed on. The charity is kept across state
 * saving under the bundle key "charity".
 */
package app.quanonex.church.main.giving.charity.detail

import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityController
import app.quanonex.church.model.Charity
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import kotlin.reflect.KClass

class CharityDetailController(
    private val view: CharityDetailView,
    private val signedInUserRepository: SignedInUserRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), CharityDetailView.DataSource, CharityDetailView.Delegate, CreateOrEditCharityController.Delegate {

    // MARK: - Variables

    var charity: Charity? = null
    /**
     * Optional listener for edits and stops; when it is null both events are still handled here
     * but nobody else is told.
     */
    var delegate: Delegate? = null
    /**
     * Read by the view through isModal, where it picks the close icon and the modal pop
     * transition.
     */
    var presentModally = false
    var canStopCharity = true

    // MARK: - Computed Variables

    private val signedInUser: SignedInUser
        get() = signedInUserRepository.signedInUser!!

    // MARK: - Methods

    private fun navigateToCreateOrEditCharityPage() = view.navigateToCreateOrEditCharityPage {
        // The handler receives the new page's controller typed as Any, and the cast throws if it
        // is another type. Setting the delegate here is what routes edits back to
        // onCharityUpdated.
        val controller = it as CreateOrEditCharityController
        controller.delegate = this
        controller.charity = this.charity
    }

    private fun stopCharityButtonClicked() {
        launchWithSupervisorScope {
            // Suspends until the dialog is answered. The charity is read only afterwards, so if it
            // is null then, the coroutine ends with no report and no navigation.
            val confirmed = view.confirmStopCharity()
            if (confirmed) {
                val charity = charity ?: return@launchWithSupervisorScope

                // Inform the delegate that the charity was stopped.
                delegate?.onStopCharity(this@CharityDetailController, charity)

                // And navigate back to the previous screen.
                view.navigateBack()
            }
        }
    }

    // MARK: - Delegate

    override fun canEditCharity(): Boolean {
        // signedInUser uses !!, so this throws when no user is signed in.
        return signedInUser.canCreateOrUpdateCauses
    }

    override fun canStopCharity(): Boolean {
        return this.canStopCharity
    }

    override fun charity(): Charity? {
        return charity
    }

    override fun isModal(): Boolean {
        return presentModally
    }

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    /**
     * The new value is stored first so that notifyDataChanged makes the view read the updated
     * charity; both versions are then forwarded to this controller's own delegate.
     */
    override fun onCharityUpdated(oldCharity: Charity, updatedCharity: Charity) {
        charity = updatedCharity
        view.notifyDataChanged()

        // Propagate the changes that were made.
        delegate?.onCharityUpdated(this, oldCharity, updatedCharity)
    }

    override fun onEditCharityButtonClicked() {
        navigateToCreateOrEditCharityPage()
    }

    override fun onStopCharityButtonClicked() {
        stopCharityButtonClicked()
    }

    // MARK: - Lifecycle

    init {
        view.dataSource = this
        view.delegate = this
    }

    override fun onViewCreate() {
        super.onViewCreate()

        // Ensure that a charity is always present.
        val charity = charity
        // Leaves the screen instead of throwing when no charity was set before the view was
        // created.
        if (charity == null) {
            view.navigateBack()
        }
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle = savedState.bundle
        var restored: Charity? = null
        if (bundle.containsKey("charity")) {
            // Values of bundle types are stored as they are, anything else as JSON.
            val charityClass: KClass<*> = Charity::class
            // when compares KClass values by equality, so this is true only if Charity::class is
            // exactly one of the listed classes, not a subtype of one.
            val storedDirectly = when (charityClass) {
                Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
                Float::class, Double::class, CharSequence::class, String::class, Parcelable::class -> charityClass != Uri::class
                else -> false
            }
            if (storedDirectly) {
                restored = bundle.get("charity") as Charity
            } else {
                val json = bundle.getString("charity", null)
                if (json != null) {
                    try {
                        restored = moshi.adapter(Charity::class.java).fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The parse error is logged and rethrown, so a malformed entry fails the
                        // restore.
                        throw e
                    }
                }
            }
        }
        // Throws when the key is absent or the JSON parsed to null, so restoring needs a saved,
        // non-null charity.
        charity = restored!!
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val charity = this.charity
        val bundle = state.bundle
        when (val value: Any? = charity) {
            // A null charity removes the key rather than storing null. The later branches choose a
            // typed put by runtime type, and any other value is written as Moshi JSON.
            null -> bundle.remove("charity")
            is Boolean -> bundle.putBoolean("charity", value)
            is Byte -> bundle.putByte("charity", value)
            is Char -> bundle.putChar("charity", value)
            is Short -> bundle.putShort("charity", value)
            is Int -> bundle.putInt("charity", value)
            is Long -> bundle.putLong("charity", value)
            is Float -> bundle.putFloat("charity", value)
            is Double -> bundle.putDouble("charity", value)
            is CharSequence -> bundle.putCharSequence("charity", value)
            is String -> bundle.putString("charity", value)
            is Parcelable -> bundle.putParcelable("charity", value)
            else -> bundle.putString("charity", moshi.adapter(Charity::class.java).toJson(charity))
        }
    }

    // MARK: - Interfaces

    interface Delegate {
        fun onCharityUpdated(controller: CharityDetailController, oldCharity: Charity, updatedCharity: Charity)
        fun onStopCharity(controller: CharityDetailController, charity: Charity)
    }

}
