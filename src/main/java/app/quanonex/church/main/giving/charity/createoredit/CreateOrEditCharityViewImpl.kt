/*
 * Android screen that holds no form state of its own. It reads everything through dataSource
 * whenever updateUI runs, and forwards text edits, back presses and menu taps to delegate. Whether
 * a charity is being edited decides the toolbar title, whether the name field is enabled, and
 * which field gets focus. Menu items exist only after onCreateOptionsMenu, so updateUI uses safe
 * calls on them and is called again once they are found.
 */
package app.quanonex.church.main.giving.charity.createoredit

import android.view.Menu
import android.view.MenuItem
import app.quanonex.church.R
import app.quanonex.church.authorizewithpin.AuthorizeWithPinViewImpl
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition

class CreateOrEditCharityViewImpl : AuthorizeWithPinViewImpl(R.layout.view_create_or_edit_charity), CreateOrEditCharityView {

    // Properties

    override lateinit var dataSource: CreateOrEditCharityView.DataSource
    /**
     * These getters query dataSource on every access, so each updateUI shows the controller's
     * current values.
     */
    private val canFinish get() = dataSource.canFinish()
    private val description get() = dataSource.description()
    private val name get() = dataSource.name()
    private val isEditing get() = dataSource.isEditing()
    private val isLoading get() = dataSource.isLoading()

    // MenuItems

    private var finishMenuItem: MenuItem? = null
    private var activityIndicatorMenuItem: MenuItem? = null

    // Delegate

    override lateinit var delegate: CreateOrEditCharityView.Delegate

    // Navigation

    override fun navigateBack(animated: Boolean) {
        // The keyboard is hidden before the activity finishes with the modal pop transition.
        hideKeyboard()
        finish(ModalPopActivityTransition)
    }

    /**
     * System back goes through the delegate instead of finishing directly, so the controller
     * decides what happens.
     */
    override fun onBackPressed() = delegate.onBackButtonClicked()

    // Life cycle

    override fun onCreate() {
        super.onCreate()

        // Toolbar
        initialiseToolbar(R.drawable.ic_close, if (isEditing) getString(R.string.donation_edit) else {
            getString(R.string.donation_add)
        })

        // Form
        findViewById<TextField>(R.id.createOrEditCharityNameTextField).apply {
            // The name is locked when editing, which matches the controller sending only the
            // description on update.
            isEnabled = !isEditing
            // The method references capture delegate here, so delegate must already be set.
            // Otherwise the lateinit access throws.
            onTextChangedListener = delegate::onNameChanged
        }
        findViewById<TextField>(R.id.createOrEditCharityDescriptionTextField)
            .onTextChangedListener = delegate::onDescriptionChanged

        // The menu items may still be null at this point. updateUI skips them until
        // onCreateOptionsMenu has run.
        updateUI(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.create_or_edit_charity, menu)

        finishMenuItem = menu.findItem(R.id.createOrEditCharityMenuItem)
        // The indicator item's action view is replaced with the spinner layout.
        activityIndicatorMenuItem = menu.findItem(R.id.createOrEditCharityActivityIndicatorMenuItem)?.apply {
            setActionView(R.layout.menu_activity_indicator)
        }

        // This second refresh applies the enabled and visible states now that both items are
        // found.
        updateUI(false)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.createOrEditCharityMenuItem -> delegate.onFinishButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // When editing, focus goes to the description because the name field is disabled.
        if (isEditing) {
            findViewById<TextField>(R.id.createOrEditCharityDescriptionTextField).requestFocusAndShowKeyboard()
        } else {
            findViewById<TextField>(R.id.createOrEditCharityNameTextField).requestFocusAndShowKeyboard()
        }
    }

    // UI

    override fun updateUI(animated: Boolean) {
        if (animated) beginDelayedTransition(ParallelAutoTransition())

        // Both fields are rewritten from dataSource on every refresh.
        findViewById<TextField>(R.id.createOrEditCharityNameTextField).text = name
        findViewById<TextField>(R.id.createOrEditCharityDescriptionTextField).text = description

        finishMenuItem?.isEnabled = canFinish
        // The finish item and the spinner swap visibility, so only one of them shows for a given
        // isLoading value.
        finishMenuItem?.isVisible = !isLoading
        activityIndicatorMenuItem?.isVisible = isLoading
    }
}
