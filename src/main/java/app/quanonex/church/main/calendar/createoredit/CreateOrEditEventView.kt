/*
 * Defines the contract for a screen that creates or edits one event. The view reads form fields,
 * PDF attachments, upload state and whether it can finish from DataSource. It forwards each field
 * edit or button press to Delegate, which has one callback per field. The group picker is shown,
 * hidden and queried directly on the view, and navigateBack leaves the screen.
 */
package app.quanonex.church.main.calendar.createoredit

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Group
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.UploadInfo
import com.bumptech.glide.load.model.GlideUrl
import org.joda.time.DateTime

interface CreateOrEditEventView : DonkeyView {
    interface DataSource {
        fun groups(): List<Group>
        fun title(): String
        fun description(): String
        fun startDateTime(): DateTime
        fun endDateTime(): DateTime
        fun isAllDay(): Boolean
        fun location(): String
        fun group(): Group?
        fun isEditing(): Boolean
        fun canFinish(): Boolean
        fun isFinishing(): Boolean
        fun pdfs(): List<Pdf>
        fun uploadInfo(): UploadInfo
        /**
         * Unlike the calendar screen's version, this one takes a non-null key.
         */
        fun fileUrl(key: String): GlideUrl?
    }

    interface Delegate {
        fun onTitleChanged(title: String)
        fun onDescriptionChanged(description: String)
        fun onStartDateChanged(dateTime: DateTime)
        fun onEndDateChanged(dateTime: DateTime)
        fun onIsAllDayChanged(isAllDay: Boolean)
        fun onLocationChanged(location: String)
        fun onGroupSelected(group: Group)
        fun onFinishButtonClicked()
        fun onBackButtonClicked()
        fun onSelectPdfButtonClicked()
        /**
         * Takes a PDF chosen on the device, while onPdfButtonClicked and onDeletePdfButtonClicked
         * take any Pdf already listed.
         */
        fun onLocalPdfSelected(pdf: LocalPdf)
        fun onPdfButtonClicked(pdf: Pdf)
        fun onDeletePdfButtonClicked(pdf: Pdf)
        fun onSelectGroupButtonClicked()
    }

    var dataSource: DataSource
    var delegate: Delegate

    fun isSelectGroupVisible(): Boolean
    fun showSelectGroup()
    fun hideSelectGroup()
    fun navigateBack()
}
