/*
 * Drives the giving flows through Robolectric screens against the backend held by TestSetUp.
 * Top-level helpers seed backend state, sign a member in onto the Giving tab with a known PIN, and
 * walk the PIN, bank-choice, iDEAL and return-link screens. GivingTest uses them to check
 * balances, amounts, charity details, donations and transaction costs. Every read or write of the
 * backend state here takes the lock on state. Helpers that return a screen read it with next(), so
 * each must be called right after the action that starts that screen. After each test,
 * endCausesOfThisTest switches off what the test added so later tests see only the first charity.
 */
package app.quanonex.church.giving

import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.back
import app.quanonex.church.tap
import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.field
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.startedIntent
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.MvcCoordinator
import app.quanonex.church.main.giving.charity.amount.CharityAmountViewImpl
import app.quanonex.church.main.giving.charity.detail.CharityDetailViewImpl
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankViewImpl
import app.quanonex.church.main.giving.ideal.start.StartIdealTransactionViewImpl
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferViewImpl
import app.quanonex.church.main.giving.information.GivingInformationViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.main.giving.pin.PinViewImpl
import app.quanonex.church.repository.GivingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Fundraiser

/**
 * givingTab stores this PIN and enterPin answers with it by default; the PIN-change test checks it
 * is no longer valid afterwards.
 */
const val PIN = "2468"

/**
 * A getter, not a stored value, so each use reads TestSetUp's current backend state.
 */
val state get() = TestSetUp.backend.state

/** Runs the main looper until a visible text of the screen (or its dialog) contains [text]; a timeout names what it shows. */
fun waitForText(activity: Activity, text: String) {
    // Any failure from idleUntil is replaced by an error listing the texts visible at that moment,
    // so a failed wait shows what the screen held instead of only what was awaited.
    runCatching { idleUntil { visibleTexts(activity).any { it.contains(text) } } }
        .onFailure { error("no \"$text\" in ${visibleTexts(activity)}") }
}

/** The app's own giving repository, where the PIN is stored. */
fun givingRepository(): GivingRepository =
    RuntimeEnvironment.getApplication().field<MvcCoordinator>("mvcCoordinator").field("givingRepository")

/** A member with a profile (an admin when asked) who set the giving PIN earlier, on the main page's Giving tab. */
fun givingTab(admin: Boolean = false, withPin: Boolean = true): Activity {
    // The account is registered first so the profile edits below can find it by email; the !!
    // fails the test at once if it is missing.
    val email = TestAccounts.registered(admin = admin)
    synchronized(state) {
        // The profile image refers to this file by key, so the file is stored before the app loads
        // the profile.
        state.files["anna.png"] = stubs.backend.placeholderPng()
        state.accountByEmail(email)!!.apply {
            firstName = "Anna"; lastName = "Jansen"
            image = mutableMapOf("key" to "anna.png", "thumbnailKey" to "anna.png", "imageWidth" to 64, "imageHeight" to 64)
        }
    }
    val main = Screens.signedInMain(email)
    // The PIN is written to the running app's repository only after sign-in; revokeAccess follows
    // updatePin, and the payment tests then expect the PIN page to open before a payment goes
    // through.
    if (withPin) givingRepository().apply { updatePin(PIN); revokeAccess() }
    // Selecting the tab and waiting for the first charity's name means the tab has loaded its
    // charities before any caller reads it.
    Screens.selectTab(main, R.id.navigationItemGiving)
    waitForText(main, "General fund")
    return main
}

/** The signed-in member of this test (the account made last). */
fun userId(): String = synchronized(state) { state.accounts.values.last().id }

/** Charities and fundraisers are the church's: those a test added end with it. */
fun endCausesOfThisTest() = synchronized(state) {
    // drop(1) keeps the first charity, the General fund the tests expect, active and switches off
    // every charity after it.
    state.charities.values.drop(1).forEach { it.isActive = false }
    // Every fundraiser is stopped, including those seeded at the start of the test.
    state.fundraisers.values.forEach { it.stopped = true }
}

/** The PIN page a screen opened, answered with [pin]; returns the page. */
fun enterPin(screen: Activity, pin: String = PIN): Activity {
    // The PIN page must be the screen's next started activity, so call this right after the action
    // that asks for the PIN.
    val pinPage = next(screen)
    assertTrue(pinPage is PinViewImpl)
    Screens.typeOnKeypad(pinPage, pin)
    // Waits until the page either closes after a right PIN or shows its error after a wrong one;
    // callers tell the two apart by isFinishing.
    idleUntil { pinPage.isFinishing || visibleTexts(pinPage).any { it.contains("not correct") } }
    return pinPage
}

/** A member with €10.00 on the balance gives to the charities: the money-transfer page. */
fun givingFromTheBalance(): Activity {
    val main = givingTab()
    // The credit is written after the tab loaded, so the tab is selected again to reload it, and
    // waiting for €10.00 confirms the refresh before donating.
    synchronized(state) { state.balanceCredits[userId()] = 10.0 }
    Screens.selectTab(main, R.id.navigationItemGiving)
    waitForText(main, "€10.00")
    // With €10.00 against the default €2.50 donation, the donate button leads to the
    // money-transfer page instead of the bank choice used when the balance is short.
    click(main, R.id.givingDonateButton)
    return next(main).also { assertTrue(it is MoneyTransferViewImpl) }
}

/** Opens a link from outside the app (a browser's redirect), on the screen the manifest's intent filters choose. */
fun openLink(url: String): Activity {
    // Adding CATEGORY_BROWSABLE means only activities whose intent filters declare that category
    // can match, as for a link followed from a browser.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
    val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0) ?: error("nothing opens $url")
    // The intent is made explicit with the resolved class so Screens.launch starts exactly the
    // screen the manifest chose, with the link as its data.
    return Screens.launch(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name))
}

/** The address the bank's iDEAL page sends the browser back to (the MoneyTransfer screen's link). */
const val IDEAL_RETURN_URL = "https://give.parishapp.example/moneytransfer"

/** The bank page the screen opened in the browser (an iDEAL payment of the stand-in); its transaction. */
fun openedBankPage(screen: Activity): stubs.backend.Transaction {
    // A VIEW intent started by the screen is the hand-off to the browser; the wait ends once one
    // is queued.
    idleUntil { shadowOf(screen).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    // The newest transaction is taken as the one just made; the assertion below confirms it by
    // matching the opened address to its id.
    val transaction = synchronized(state) { state.transactions.values.last() }
    assertEquals("${TestSetUp.backend.baseUrl}/pay/${transaction.id}", startedIntent(screen).dataString)
    return transaction
}

/** The user cancels on the bank page; the browser follows the page back to the app. */
fun cancelAtTheBank(transaction: stubs.backend.Transaction): Activity {
    // The return address is set before the request so the cancel page's redirect carries it in its
    // Location header.
    synchronized(state) { state.idealReturnUrl = IDEAL_RETURN_URL }
    val page = java.net.URL("${TestSetUp.backend.baseUrl}/pay/${transaction.id}/cancel").openConnection() as java.net.HttpURLConnection
    // Redirects are not followed, so the 302 and its Location can be read and passed to openLink
    // the way a browser would follow them.
    page.instanceFollowRedirects = false
    assertEquals(302, page.responseCode)
    return openLink(page.getHeaderField("Location"))
}

/** The bank page the screen opened, where the user picks [name]; returns the page. */
fun chooseBank(screen: Activity, name: String): Activity {
    // The bank list is the screen's next started activity; waiting for the bank's name first lets
    // the tap find its row, and callers check isFinishing on the returned page.
    val banks = next(screen)
    assertTrue(banks is SelectBankViewImpl)
    waitForText(banks, name)
    Screens.tap(banks, name)
    return banks
}

/**
 * Adds a fundraiser that accepts both payment methods unless others are passed; it stays active
 * until endCausesOfThisTest stops it.
 */
fun seedFundraiser(name: String, vararg paymentMethods: String = arrayOf("IDEAL", "DIRECT_DEBIT")): Fundraiser =
    synchronized(state) {
        Fundraiser(stubs.backend.newId(), name, "About $name").also {
            // toMutableList copies the vararg array into the fundraiser's own list.
            it.paymentMethods = paymentMethods.toMutableList()
            state.fundraisers[it.id] = it
        }
    }

@RunWith(AppTestRunner::class)
class GivingTest {

    @After
    fun endCauses() = endCausesOfThisTest()

    @Test
    fun theGivingTabShowsBalanceCharitiesCostsFundraisersAndQrCodeAndRefreshes() {
        // The fundraiser is seeded before the tab opens so its first load shows it.
        seedFundraiser("Roof repair")
        val main = givingTab()
        val texts = visibleTexts(main)
        // A new member starts at €0.00, the General fund's default amount is €2.50, and the iDEAL
        // button shows the €0.29 transaction cost on top.
        assertTrue(texts.containsAll(listOf("€0.00", "General fund", "€2.50", "Roof repair", "Give with iDEAL  +€0.29")))
        assertTrue(main.findViewById<android.view.View>(R.id.givingShareButton).isShown)

        // A balance and a charity are written after the tab loaded, and reselecting the tab must
        // show both; nextCharityId++ uses the current id and advances the counter for the next
        // charity.
        synchronized(state) {
            state.balanceCredits[userId()] = 12.5
            state.charities[state.nextCharityId] = stubs.backend.Charity(state.nextCharityId++, "Youth work", "")
        }
        Screens.selectTab(main, R.id.navigationItemGiving)
        idleUntil { visibleTexts(main).containsAll(listOf("€12.50", "Youth work")) }
    }

    @Test
    fun amountsAreSetInlineAndOnTheAmountPage() {
        val main = givingTab()
        // One press of the increase button raises the default €2.50 to €3.00.
        click(main, R.id.increaseAmountButton)
        assertTrue(visibleTexts(main).contains("€3.00"))

        Screens.tap(main, "€3.00")
        val amountPage = next(main)
        assertTrue(amountPage is CharityAmountViewImpl)
        // A value over the limit shows the "at most" warning; after typing 12 the confirmed amount
        // is €12.00, kept for the first charity at index 0.
        Screens.typeOnKeypad(amountPage, "80000")
        waitForText(amountPage, "at most")
        Screens.typeOnKeypad(amountPage, "12")
        click(amountPage, R.id.confirmButton)
        assertTrue(amountPage.isFinishing)
        back(main)
        waitForText(main, "€12.00")
        assertEquals(12f, givingRepository().getAmount(0))
    }

    @Test
    fun aCharitysDetailsOpenFromItsNameAndFromTheAmountPage() {
        synchronized(state) { state.charities.values.first().description = "Where it is needed most" }
        val main = givingTab()
        Screens.selectTab(main, R.id.navigationItemGiving)
        // A short pass lets the reselected tab settle before its charity name is tapped.
        Screens.pass(50)
        Screens.tap(main, "General fund")
        val detail = next(main)
        assertTrue(detail is CharityDetailViewImpl)
        waitForText(detail, "Where it is needed most")
        // The toolbar's home item closes the detail page.
        shadowOf(detail).clickMenuItem(android.R.id.home)
        assertTrue(detail.isFinishing)

        Screens.tap(main, "€2.50")
        val amountPage = next(main)
        // The amount page's info menu item leads to the same detail page.
        shadowOf(amountPage).clickMenuItem(R.id.charityInfoMenuItem)
        assertTrue(next(amountPage) is CharityDetailViewImpl)
    }

    @Test
    fun givingToTheCharitiesFromTheBalanceAsksThePinAndShowsTheReceipt() {
        val transfer = givingFromTheBalance()
        enterPin(transfer)
        back(transfer)
        waitForText(transfer, "Thank you for your donation")
        assertTrue(visibleTexts(transfer).containsAll(listOf("General fund", "€2.50")))
        // The default €2.50 is given from the €10.00 balance, so exactly one donation of 2.5 is
        // recorded for this member.
        assertEquals(listOf(2.5), synchronized(state) { state.donations.filter { it.userId == userId() }.map { it.amount } })
    }

    @Test
    fun aShortBalanceIsToppedUpWithTheChosenBankAtIdeal() {
        val main = givingTab()
        // With €0.00 on the balance the whole €2.50 donation is missing, so the bank transaction
        // below carries 2.5 and starts as OPEN.
        assertTrue(visibleTexts(main).contains("You need €2.50 more on your balance"))
        click(main, R.id.givingDonateButton)
        // Picking a bank closes the list and opens the payment at once, without another button.
        assertTrue(chooseBank(main, "ING").isFinishing)
        val transaction = openedBankPage(main)
        assertEquals(2.5, transaction.amount, 0.0)
        assertEquals("INGBNL2A", transaction.bic)
        assertEquals("OPEN", transaction.status)
    }

    @Test
    fun theBalanceIsToppedUpByIdeal() {
        val main = givingTab()
        click(main, R.id.givingBalanceTopUpButton)
        val topUp = next(main)
        assertTrue(topUp is StartIdealTransactionViewImpl)
        // 9000 exceeds the top-up limit and shows the warning; 20 then gives the €20.00
        // transaction checked below.
        Screens.typeOnKeypad(topUp, "9000")
        waitForText(topUp, "at most")
        Screens.typeOnKeypad(topUp, "20")
        click(topUp, R.id.selectBankButton)
        // The bank list hands its choice back to the top-up page, which must show the name before
        // continue is pressed.
        chooseBank(topUp, "Rabobank")
        back(topUp)
        waitForText(topUp, "Rabobank")
        click(topUp, R.id.continueButton)
        val transaction = openedBankPage(topUp)
        assertEquals(20.0, transaction.amount, 0.0)
        assertEquals("RABONL2U", transaction.bic)
    }

    @Test
    fun backFromIdealTheFailureOrTheReceiptShowsAndThePendingDonationsAreMade() {
        val main = givingTab()
        click(main, R.id.givingDonateButton)
        chooseBank(main, "ING")
        // The first attempt is cancelled at the bank; the redirect lands on the money-transfer
        // page, which reports the failure and then offers to try again.
        val cancelled = cancelAtTheBank(openedBankPage(main))
        assertTrue(cancelled is MoneyTransferViewImpl)
        waitForText(cancelled, "Your donation failed")
        click(cancelled, R.id.moneyTransferNextStepButton)
        waitForText(cancelled, "Try again")

        click(main, R.id.givingDonateButton)
        val paid = openedBankPage(main)
        // The second attempt is marked SUCCEEDED directly in the backend and its return link
        // opened with the transaction id, as if the bank had paid.
        synchronized(state) { paid.status = "SUCCEEDED" }
        val receipt = openLink("$IDEAL_RETURN_URL?transactionId=${paid.id}&amount=2.5")
        waitForText(receipt, "Thank you for your donation")
        assertTrue(visibleTexts(receipt).containsAll(listOf("General fund", "€2.50", "Done")))
        synchronized(state) {
            assertEquals(listOf(2.5), state.donations.filter { it.userId == userId() }.map { it.amount })
            // The €2.50 top-up and the pending €2.50 donation cancel out, leaving a balance of 0.0
            // within 0.001.
            assertEquals(0.0, state.balance(userId()), 0.001)
        }
        click(receipt, R.id.moneyTransferNextStepButton)
        // Done leads back to the main screen.
        assertEquals(MainViewImpl::class.java.name, startedIntent(receipt).component!!.className)
    }

    @Test
    fun theInformationPageExplainsTheTransactionCosts() {
        val main = givingTab()
        click(main, R.id.givingBalanceTopUpButton)
        val topUp = next(main)
        // The info menu item on the top-up page opens the page that explains the costs.
        shadowOf(topUp).clickMenuItem(R.id.startIdealTransactionInfoMenuItem)
        val information = next(topUp)
        assertTrue(information is GivingInformationViewImpl)
        assertTrue(visibleTexts(information).containsAll(listOf("Add money", "Transaction costs",
            "Each transaction costs €0.29. The costs of €0.29 are added to your amount.")))
    }
}
