/*
 * Shows one user's details in two lists: a profile list of contact rows and a list of the user's
 * groups. Setting user rebuilds the profile rows and refreshes that list, and setting groups
 * refreshes the groups list. One object acts as data source and delegate for both lists and tells
 * them apart by comparing the passed list with profileItemsRecyclerView. Row counts, layouts, view
 * holders and taps all come from whichever backing list matches. Tapping a profile row runs that
 * row's action through chooseActivityIfPossible, a long press copies its text, and tapping a group
 * goes to onGroupSelected.
 */
package app.quanonex.church.user.detail

import android.app.Activity
import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.CallPhoneNumberIntent
import app.quanonex.church.common.extension.android.SaveBirthdayToCalendar
import app.quanonex.church.common.extension.android.SendMailIntent
import app.quanonex.church.common.extension.android.ShowMapsIntent
import app.quanonex.church.common.extension.android.chooseActivityIfPossible
import app.quanonex.church.common.extension.android.copyToClipboardAndShowToast
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.datetime.toLongStyleString
import app.quanonex.church.common.extension.datetime.toMediumStyleString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.main.userprofile.ImageWithTextSquareRowViewHolder
import app.quanonex.church.model.Address
import app.quanonex.church.model.Group
import app.quanonex.church.model.User
import app.quanonex.church.model.hasAddress

import com.bumptech.glide.load.model.GlideUrl

import org.joda.time.LocalDate

class UserDetailRecyclerViews(
    val activity: Activity,
    val profileItemsRecyclerView: EasyRecyclerView,
    val groupsRecyclerView: EasyRecyclerView,
) : EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    /**
     * Turns a thumbnail key into a loadable URL; while it is unset, group rows are shown without
     * an image URL.
     */
    var fileUrl: ((String) -> GlideUrl?)? = null
    /**
     * Receives the tapped group; while unset, group taps do nothing.
     */
    var onGroupSelected: ((Group) -> Unit)? = null
    var groups: List<Group> = emptyList()
        set(value) {
            field = value
            groupsRecyclerView.notifyDataSetChanged()
        }
    /**
     * Assigning null keeps the previous profile rows, because updateProfileItems returns early
     * when there is no user.
     */
    var user: User? = null
        set(value) {
            field = value
            updateProfileItems()
        }
    private var profileItems: List<ProfileItem> = emptyList()

    val hasProfileItems get() = profileItems.isNotEmpty()

    private fun callMobilePhoneNumber(number: String) {
        activity.chooseActivityIfPossible(
            CallPhoneNumberIntent(number),
            activity.getString(R.string.call_mobile_phone_number, number),
        )
    }

    private fun callPhoneNumber(number: String) {
        activity.chooseActivityIfPossible(
            CallPhoneNumberIntent(number),
            activity.getString(R.string.call_phone_number, number),
        )
    }

    private fun callSendMail(emailAddress: String) {
        activity.chooseActivityIfPossible(
            SendMailIntent(emailAddress),
            activity.getString(R.string.send_mail, emailAddress),
        )
    }

    /**
     * Uses the key as the clipboard label and joins value and sub-value with a space, so an
     * address row copies "street zip city"; without a sub-value only the value is copied.
     */
    private fun copyProfileItemAndNotify(item: ProfileItem) {
        val key = item.key
        val value = item.value
        val subValue = item.subValue?.let {
            " $it"
        } ?: ""
        activity.copyToClipboardAndShowToast(key, value + subValue)
    }

    private fun getAddress(): Address? {
        return user?.address
    }

    /**
     * Requires a non-null user; joins first and last name with one space.
     */
    private fun getName(): String {
        return user!!.run { "$firstName " + user?.lastName }
    }

    /**
     * Null when the user has no address, which makes the address row drop out of the profile list.
     */
    private fun getStreet(): String? {
        return user!!.run {
            if (hasAddress) {
                return@run "${getAddress()!!.street}"
            } else null
        }
    }

    /**
     * Gives the zip code and the city separated by a space, or null without an address.
     */
    private fun getZipCodeWithCity(): String? {
        return user!!.run {
            if (hasAddress) {
                return@run "${getAddress()!!.zipCode} ${getAddress()!!.city}"
            } else null
        }
    }

    private fun isProfileItems(recyclerView: EasyRecyclerView): Boolean {
        return recyclerView == profileItemsRecyclerView
    }

    private fun openMaps(address: String) {
        activity.chooseActivityIfPossible(
            ShowMapsIntent(address),
            activity.getString(R.string.open_address, address),
        )
    }

    private fun saveBirthdayToCalendar(date: LocalDate, name: String) {
        val suffix = activity.getString(R.string.birthday_title, name)
        activity.chooseActivityIfPossible(
            SaveBirthdayToCalendar(date, suffix),
            activity.getString(R.string.save_birthday, date.toMediumStyleString(activity)),
        )
    }

    /**
     * Builds the rows in a fixed order: phone, mobile, email, address, birthday. It keeps only
     * rows whose value is neither null nor blank, so missing fields produce no row, and neither
     * does a hidden email, which is set to an empty string. The onClick lambdas use !! because
     * only rows that passed this filter are shown, and such rows have a non-null value.
     */
    private fun updateProfileItems() {
        val user = user ?: return
        val newItems = arrayOf(
            ProfileItem(
                key = activity.getString(R.string.phone),
                value = user.phoneNumber,
                onClick = { callPhoneNumber(user.phoneNumber!!) }
            ),
            ProfileItem(
                key = activity.getString(R.string.mobile_number),
                value = user.mobilePhoneNumber,
                onClick = { callMobilePhoneNumber(user.mobilePhoneNumber!!) }
            ),
            ProfileItem(
                key = activity.getString(R.string.email_address),
                value = if (user.isEmailAddressHidden) "" else user.emailAddress,
                onClick = { callSendMail(user.emailAddress) }
            ),
            ProfileItem(
                key = activity.getString(R.string.address),
                value = getStreet(),
                subValue = getZipCodeWithCity(),
                onClick = { openMaps(getStreet() + " " + getZipCodeWithCity()) },
            ),
            ProfileItem(
                key = activity.getString(R.string.birthday),
                value = user.birthday?.toLongStyleString(activity),
                onClick = { saveBirthdayToCalendar(user.birthday!!, getName()) }
            ),
        ).filterNotNull().filter { it.value.isNotNullOrBlank() }
        profileItems = newItems
        profileItemsRecyclerView.notifyDataSetChanged()
    }

    /**
     * Returns the same count for every section; only the asking recycler view decides which list
     * is counted.
     */
    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        return (if (isProfileItems(recyclerView)) profileItems else groups).size
    }

    override fun onRowSelected(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        indexPath: IndexPath,
    ) {
        // Dispatching on the holder type works because viewHolderForItemView creates
        // ProfileItemViewHolder only for the profile list.
        when (viewHolder) {
            is ProfileItemViewHolder -> {
                val item = profileItems[indexPath.row]
                item.onClick?.invoke()
            }
            is ImageWithTextSquareRowViewHolder -> {
                val group = groups[indexPath.row]
                onGroupSelected?.invoke(group)
            }
        }
    }

    override fun prepareViewHolderForDisplay(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        indexPath: IndexPath,
    ) {
        when (viewHolder) {
            is ProfileItemViewHolder -> {
                val item = profileItems[indexPath.row]
                viewHolder.updateWith(item)
                // The listener is set again on every bind, so a recycled holder copies the item it
                // now shows and not one it showed before.
                viewHolder.setOnLongClickListener {
                    copyProfileItemAndNotify(item)
                }
            }
            is ImageWithTextSquareRowViewHolder -> {
                val group = groups[indexPath.row]
                // A group without an image gets no URL.
                val image = group.image?.thumbnailKey?.let { fileUrl?.invoke(it) }
                viewHolder.updateWith(group, image)
            }
        }
    }

    override fun viewHolderForItemView(
        recyclerView: EasyRecyclerView,
        itemView: View,
        viewType: Int,
    ): BetterViewHolder {
        return if (isProfileItems(recyclerView)) ProfileItemViewHolder(itemView)
        else ImageWithTextSquareRowViewHolder(itemView)
    }

    /**
     * The layout resource id doubles as the view type, one per list.
     */
    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        return if (isProfileItems(recyclerView)) R.layout.row_profile_item
        else R.layout.row_image_with_text_square
    }
}
