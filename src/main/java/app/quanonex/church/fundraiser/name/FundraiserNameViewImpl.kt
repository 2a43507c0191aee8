/*
 * Shows the fundraiser name page as an activity built on the PIN-authorizing base screen. Edits to
 * the name field, the keyboard action, the toolbar close icon and system back are all forwarded to
 * the delegate, and the controller calls back to navigate. updateUI enables the Continue menu item
 * from dataSource.canContinue. It runs both at the end of onCreate and after the menu is inflated,
 * because the menu item may not exist on the first call. Going forward launches the create-or-edit
 * page with JSON parameters. When that page returns a fundraiserId, this page finishes with the
 * same id as its own result.
 */
package app.quanonex.church.fundraiser.name

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem

import androidx.activity.result.contract.ActivityResultContracts

import app.quanonex.church.R
import app.quanonex.church.authorizewithpin.AuthorizeWithPinViewImpl
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.putParameters
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserParameters
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserViewImpl

class FundraiserNameViewImpl:
    AuthorizeWithPinViewImpl(contentLayoutId = R.layout.view_fundraiser_name),
    FundraiserNameView {

    // Subviews
    private var continueMenuItem: MenuItem? = null

    // Delegates
    override lateinit var dataSource: FundraiserNameView.DataSource
    /**
     * Assigned by the controller. Reading either delegate before that throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var delegate: FundraiserNameView.Delegate

    // Getters
    private val canContinue: Boolean get() = dataSource.canContinue()

    // Navigation
    private val createOrEditFundraiserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Passes the id of the created fundraiser back to the caller
        result.data?.getStringExtra("fundraiserId")?.let { fundraiserId ->
            with (Intent()) {
                putExtra("fundraiserId", fundraiserId)
                // Returning RESULT_OK with the id lets this page's own caller receive it. With no
                // id in the result, this page stays open.
                setResult(Activity.RESULT_OK, this)
                finish()
            }
        }
    }

    override fun navigateToCreateOrEditFundraiserPage(
        parameters: CreateOrEditFundraiserParameters,
    ) {
        // Closes the keyboard before leaving so it does not stay up over the next page.
        hideKeyboard()
        val intent = Intent(this, CreateOrEditFundraiserViewImpl::class.java)
            .putParameters(moshi.adapter(CreateOrEditFundraiserParameters::class.java).toJson(parameters))
        createOrEditFundraiserLauncher.launch(intent)
        // Applied right after launch so the push animation replaces the default one.
        overridePendingTransition(PushActivityTransition)
    }

    override fun navigateBack(animated: Boolean) {
        // Hiding the keyboard first keeps it from lingering during the pop transition.
        hideKeyboard()
        finish(ModalPopActivityTransition)
    }

    // Activity Lifecycle
    override fun onBackPressed() {
        // super is not called, so back only leaves the page if the controller navigates.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            navigationIconResId = R.drawable.ic_close,
            title = getString(R.string.fundraiser)
        )

        // Text
        with(findViewById<TextField>(R.id.fundraiserNameTextField)) {
            onTextChangedListener = { delegate.onNameChanged(it) }
            // The keyboard action works like the Continue item, and the controller still rejects a
            // blank name.
            onEditorActionListener = { _, _ ->
                delegate.onContinueButtonClicked()
            }
            requestFocusAndShowKeyboard()
        }

        // Sets the first Continue state, which has no effect if the menu is not yet inflated.
        updateUI()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_fundraiser_name, menu)

        // Continue
        continueMenuItem = menu.findItem(R.id.fundraiserNameContinueMenuItem)

        // Repeats the update here, because the Continue item only exists from this point on.
        updateUI()

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The home id is the toolbar's close icon, so it is handled like system back.
            android.R.id.home -> delegate.onBackButtonClicked()

            // Continue
            R.id.fundraiserNameContinueMenuItem -> delegate.onContinueButtonClicked()

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Text
        with(findViewById<TextField>(R.id.fundraiserNameTextField)) {
            // Focus and keyboard come back on every resume, for example after returning from the
            // create-or-edit page without a result.
            requestFocusAndShowKeyboard()
        }
    }

    // Updates
    override fun updateUI(animate: Boolean) {

        // Animation
        if (animate) {
            // The text field is excluded so the transition does not animate it while the user
            // types.
            val transition = ParallelAutoTransition().excludeTarget(
                findViewById<TextField>(R.id.fundraiserNameTextField),
                true
            )
            beginDelayedTransition(transition = transition)
        }

        // Continue
        continueMenuItem?.isEnabled = canContinue
    }
}
