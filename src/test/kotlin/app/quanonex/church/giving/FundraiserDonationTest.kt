/*
 * Walks a gift to a fundraiser on the Giving tab: a one-off gift through iDEAL, and a monthly
 * direct debit through the amount, IBAN and PIN pages. fundraiserPage, monthlyGiftUpToTheIbanPage
 * and ibanPage build on one another, each returning the page the next step starts from. The seeded
 * fundraiser and the resulting transactions and pledges are read from the backend state under its
 * lock. endCausesOfThisTest runs after each test, even one that failed.
 */
package app.quanonex.church.giving

import app.quanonex.church.Screens.back
import app.quanonex.church.Screens
import app.quanonex.church.tap
import android.app.Activity
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.main.giving.directdebit.iban.EnterIbanViewImpl
import app.quanonex.church.main.giving.directdebit.start.EnterDirectDebitAmountViewImpl
import app.quanonex.church.main.giving.information.GivingInformationViewImpl
import app.quanonex.church.main.giving.ideal.start.StartIdealTransactionViewImpl
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferViewImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.Fundraiser

@RunWith(AppTestRunner::class)
class FundraiserDonationTest {

    @After
    fun endCauses() = endCausesOfThisTest()

    /** The Giving tab on the fundraiser's page. */
    private fun fundraiserPage(fundraiser: Fundraiser): Activity {
        val main = givingTab()
        Screens.tap(main, fundraiser.name)
        // The fundraiser's page opens within the main activity, so the same activity is returned
        // once its description shows.
        waitForText(main, fundraiser.description)
        return main
    }

    /** A monthly gift of [amount] to a fundraiser of 12 terms, up to the IBAN page. */
    private fun monthlyGiftUpToTheIbanPage(amount: String): Activity {
        // Twelve terms make a €10 monthly gift total €120.00, the figure the tests below expect.
        val fundraiser = seedFundraiser("Roof repair").also { synchronized(state) { it.directDebitTerms = 12 } }
        val main = fundraiserPage(fundraiser)
        click(main, R.id.givingDonateButton)
        click(main, R.id.givingRecurringDonationButton)
        val amountPage = next(main)
        assertTrue(amountPage is EnterDirectDebitAmountViewImpl)
        Screens.typeOnKeypad(amountPage, amount)
        return amountPage
    }

    private fun ibanPage(): Activity {
        val amountPage = monthlyGiftUpToTheIbanPage("10")
        click(amountPage, R.id.enterDirectDebitAmountContinueButton)
        return next(amountPage).also { assertTrue(it is EnterIbanViewImpl) }
    }

    @Test
    fun aOneOffGiftToAFundraiserGoesByIdealAndComesBackToItsReceipt() {
        val fundraiser = seedFundraiser("Organ fund", "IDEAL")
        val main = fundraiserPage(fundraiser)
        click(main, R.id.givingDonateButton)
        val gift = next(main)
        assertTrue(gift is StartIdealTransactionViewImpl)
        Screens.typeOnKeypad(gift, "15")
        click(gift, R.id.continueButton)
        val banks = chooseBank(gift, "ING")
        click(banks, R.id.continueButton)
        val transaction = openedBankPage(gift)
        assertEquals(fundraiser.id, transaction.fundraiserId)
        assertEquals(15.0, transaction.amount, 0.0)

        synchronized(state) { transaction.status = "SUCCEEDED" }
        // The transaction is marked as succeeded before the return link is opened, and the receipt
        // page is expected to thank the giver.
        val receipt = openLink("$IDEAL_RETURN_URL?transactionId=${transaction.id}&amount=15.0&fundraiserId=${fundraiser.id}")
        assertTrue(receipt is MoneyTransferViewImpl)
        waitForText(receipt, "Thank you for giving to Organ fund")
        assertTrue(visibleTexts(receipt).contains("€15.00"))
    }

    @Test
    fun aMonthlyGiftStartsWithItsAmountAndTerms() {
        val amountPage = monthlyGiftUpToTheIbanPage("9000")
        // 9000 goes over the fundraiser's maximum, so the page warns with an "at most" message.
        waitForText(amountPage, "at most")
        // The key that went over the maximum is refused.
        assertEquals("900", amountPage.findViewById<android.widget.EditText>(R.id.enterDirectDebitAmountTextField).text.toString())
        Screens.typeOnKeypad(amountPage, "10")
        // The total expected for a €10 gift over 12 terms.
        waitForText(amountPage, "€120.00")
        shadowOf(amountPage).clickMenuItem(R.id.enterDirectDebitAmountInfoMenuItem)
        val information = next(amountPage)
        assertTrue(information is GivingInformationViewImpl)
        assertTrue(visibleTexts(information).contains("Give monthly"))
        // The amount page is still open behind the information page, so its continue button can be
        // clicked directly.
        click(amountPage, R.id.enterDirectDebitAmountContinueButton)
        assertTrue(next(amountPage) is EnterIbanViewImpl)
    }

    @Test
    fun theIbanPageDetectsTheBankAndChecksTheIban() {
        val iban = ibanPage()
        type(iban, R.id.ibanEditText, "91ABN")
        // A bank code is suggested from the letters typed so far; INGB, which does not match them,
        // is not offered.
        waitForText(iban, "ABNA")
        assertFalse(visibleTexts(iban).contains("INGB"))
        Screens.tap(iban, "ABNA")
        // Tapping the suggestion completes the field and separates it with a space.
        assertEquals("91 ABNA", iban.findViewById<android.widget.EditText>(R.id.ibanEditText).text.toString())
        type(iban, R.id.ibanEditText, "91ABNA0417164301")
        // This IBAN differs from the one typed next only in its last digit; the continue button
        // stays disabled while it is shown.
        waitForText(iban, "This IBAN is not valid.")
        assertFalse(iban.findViewById<android.view.View>(R.id.enterIbanContinueButton).isEnabled)
        type(iban, R.id.ibanEditText, "91ABNA0417164300")
        click(iban, R.id.enterIbanContinueButton)
        assertTrue(next(iban) is MoneyTransferViewImpl)
    }

    @Test
    fun theMonthlyGiftIsConfirmedWithThePinAndExecuted() {
        val iban = ibanPage()
        type(iban, R.id.ibanEditText, "91ABNA0417164300")
        click(iban, R.id.enterIbanContinueButton)
        val transfer = next(iban)
        enterPin(transfer)
        back(transfer)
        waitForText(transfer, "Thank you for your monthly gift to Roof repair")
        // Total, monthly amount and number of terms: 12 × €10 = €120.00.
        assertTrue(visibleTexts(transfer).containsAll(listOf("€120.00", "€10.00", "12")))
        val pledge = synchronized(state) { state.directDebitPledges.last() }
        // The IBAN is stored with an NL country prefix that was never typed.
        assertEquals("NL91ABNA0417164300", pledge.iban)
        assertEquals(10.0, pledge.amount, 0.0)
        assertEquals(userId(), pledge.userId)
    }
}
