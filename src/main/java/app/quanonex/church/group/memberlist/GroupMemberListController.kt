/*
 * Shows a group's members in alphabetical sections and lets the user search them, open a member's
 * detail page, delete a member, or make a member an admin. Member lists arrive from the group
 * repository observer, or from saved view state, and are grouped into sections by the model on an
 * IO coroutine. Query changes build a new filter, which runs a background search whose results
 * replace the sections while the query is non-empty. Observable properties push every reassignment
 * to the view as a data change. On save, the group and member list are written to the bundle as
 * JSON strings, and on restore they are parsed back.
 */
package app.quanonex.church.group.memberlist

import android.content.res.Resources
import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.R
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.group.GroupModel
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.SearchQueryFilter
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.GroupRepositorySubject
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.user.detail.UserDetailController
import com.squareup.moshi.Types
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.Dispatchers
import java.lang.reflect.ParameterizedType
import kotlin.properties.Delegates.observable
import kotlin.reflect.KClass

class GroupMemberListController(
    private val model: GroupModel,
    private val view: GroupMemberListView,
    private val groupRepositorySubject: GroupRepositorySubject,
    private val resources: Resources,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject), GroupMemberListView.DataSource, GroupMemberListView.Delegate, GroupRepository.Observer {

    /**
     * Setting the group also sets it on the model, so the model's permission and member helpers
     * work on the same group.
     */
    var group: Group? = null
        set(value) {
            field = value
            model.group = value
        }

    /**
     * Assigning this does not regroup the sections on its own. Callers follow it with
     * mapGroupMembers, except on restore.
     */
    var groupMembers = listOf<GroupMember>()

    /**
     * Every reassignment notifies the view, even when the new map has the same content.
     */
    private var groupMembersByAlphabeticalKey: Map<String, List<GroupMember>> by observable(mapOf()) {
        _, _, _ ->
        view.notifyDataChanged()
    }

    /**
     * Holds at most one section, titled with the search-results string, so the view can render
     * search hits with the same sectioned layout.
     */
    private var searchResults: Map<String, List<GroupMember>> by observable(mapOf()) {
        _, _, _ ->
        view.notifyDataChanged()
    }

    /**
     * Each reassignment starts a fresh background search, including resets to an empty filter.
     */
    private var personsFilter: SearchQueryFilter by observable(SearchQueryFilter()) {
        _, _, _ ->
        filterGroupMembers()
    }

    /**
     * The view pulls its data from this controller and reports user actions to it, so both roles
     * are wired before any view callback can arrive.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    /*
     *******************************************************************************************************************
     * Private Helpers
     *******************************************************************************************************************
     */

    private fun deleteGroupMemberIfPossible(member: GroupMember) {
        // Runs off the main thread. A failure from the model is passed to onErrorOccurred rather
        // than escaping the coroutine.
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                model.deleteGroupMemberIfPossible(member)
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }
        }
    }

    private fun filterGroupMembers() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Keeps this filter instance so the result can be matched to the query that produced
            // it.
            val filter = personsFilter
            val results = filter.applyTo(groupMembersByAlphabeticalKey.values.flatten())
            val searchResultsTitle = resources.getString(R.string.search_results)
            // Searches can overlap while the user types. Results are kept only if no newer filter
            // was set meanwhile. For example, a search for "a" that finishes after "an" was
            // entered is dropped, because personsFilter no longer holds the same instance.
            synchronized(this@GroupMemberListController) {
                if (filter === personsFilter) {
                    // The observable setter already notifies the view, so the explicit call below
                    // makes a second notification.
                    searchResults = mapOf(searchResultsTitle to results)
                    view.notifyDataChanged()
                }
            }
        }
    }

    private fun makeGroupAdminIfPossible(member: GroupMember) {
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                model.makeGroupAdminIfPossible(member)
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }
        }
    }

    private fun mapGroupMembers() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The filter and results are cleared first, so that when the new sections arrive the
            // data source serves them, not old search hits.
            personsFilter = SearchQueryFilter()
            searchResults = mapOf()
            // The grouping runs on the IO thread, and the assignment notifies the view through the
            // observable.
            groupMembersByAlphabeticalKey = model.mapGroupMembersByAlphabeticKey(groupMembers)
        }
    }

    private fun navigateToUserDetailPage(member: GroupMember) {
        // The callback receives the next page's controller and casts it, so the detail page must
        // be backed by a UserDetailController.
        view.navigateToUserDetailPage {
            (it as UserDetailController).user = member
        }
    }

    /*
     *******************************************************************************************************************
     * View Delegate
     *******************************************************************************************************************
     */

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onDeleteGroupMemberButtonClicked(groupMember: GroupMember) {
        deleteGroupMemberIfPossible(groupMember)
    }

    override fun onGroupMemberSelected(groupMember: GroupMember) {
        navigateToUserDetailPage(groupMember)
    }

    override fun onMakeGroupAdminButtonClicked(groupMember: GroupMember) {
        makeGroupAdminIfPossible(groupMember)
    }

    override fun onSearchQueryChanged(query: String) {
        // A new filter object on every change is what lets filterGroupMembers tell stale searches
        // apart by identity.
        personsFilter = SearchQueryFilter(query)
    }

    /*
     *******************************************************************************************************************
     * View Data Source
     *******************************************************************************************************************
     */

    override fun canDeleteGroupMember(): Boolean {
        return model.canDeleteMember()
    }

    override fun canMakeGroupAdmin(groupMember: GroupMember): Boolean {
        return model.canMakeAdmin(groupMember)
    }

    override fun fileUrl(key: String): GlideUrl? {
        return model.fileUrl(key)
    }

    override fun personsFilter(): SearchQueryFilter {
        return personsFilter
    }

    override fun groupMembers(): List<GroupMember> {
        return groupMembers
    }

    override fun groupMembersByAlphabeticKey(): Map<String, List<GroupMember>> {
        // A non-empty query switches the list to the single search-results section. An empty query
        // shows the alphabetical sections.
        return when {
            hasSearchQuery -> searchResults
            else -> groupMembersByAlphabeticalKey
        }
    }

    override fun isSearching(): Boolean {
        return hasSearchQuery
    }

    override fun isSignedInUser(groupMember: GroupMember): Boolean {
        return model.isGroupMemberSignedInUser(groupMember)
    }

    /*
     *******************************************************************************************************************
     * Group Repository Observer
     *******************************************************************************************************************
     */

    override fun onGroupMembersUpdated(groupId: String, groupMembers: List<GroupMember>) {
        this.groupMembers = groupMembers
        // The repository passes a groupId, but this method does not check it.
        mapGroupMembers()
    }

    /*
     *******************************************************************************************************************
     * View Lifecycle
     *******************************************************************************************************************
     */

    override fun onViewCreate() {
        super.onViewCreate()
        // Registration here is paired with removal in onViewDestroy, so the repository does not
        // call a destroyed view's controller. The initial mapGroupMembers builds the sections from
        // whatever list is already held, for example one restored from state.
        groupRepositorySubject.addObserver(this)
        mapGroupMembers()
    }

    override fun onViewDestroy() {
        super.onViewDestroy()
        groupRepositorySubject.removeObserver(this)
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        // Bundle-native types are read directly, anything else is parsed from its JSON string
        val bundle = savedState.bundle
        val groupClass: KClass<*> = Group::class
        val restoredGroup: Group? = if (bundle.containsKey("group")) {
            // Group is none of these bundle-native types, so this check fails and the group is
            // always read as a JSON string.
            if (groupClass == Boolean::class || groupClass == Byte::class || groupClass == Char::class ||
                groupClass == Short::class || groupClass == Int::class || groupClass == Long::class ||
                groupClass == Float::class || groupClass == Double::class || groupClass == CharSequence::class ||
                groupClass == String::class || groupClass == Parcelable::class || groupClass == Uri::class
            ) {
                bundle.get("group") as Group
            } else {
                bundle.getString("group", null)?.let { json ->
                    try {
                        // A malformed string is logged and rethrown, so restoring the view fails
                        // instead of continuing without a group.
                        moshi.adapter(Group::class.java).fromJson(json)
                    } catch (error: Exception) {
                        error.printStackTrace()
                        throw error
                    }
                }
            }
        } else {
            null
        }
        group = restoredGroup

        val stringClass: KClass<*> = String::class
        val groupMembersJson: String? = if (bundle.containsKey("groupMembers")) {
            // String is one of the listed classes, so the member JSON is read directly as a string
            // and only parsed below.
            if (stringClass == Boolean::class || stringClass == Byte::class || stringClass == Char::class ||
                stringClass == Short::class || stringClass == Int::class || stringClass == Long::class ||
                stringClass == Float::class || stringClass == Double::class || stringClass == CharSequence::class ||
                stringClass == String::class || stringClass == Parcelable::class || stringClass == Uri::class
            ) {
                bundle.get("groupMembers") as String
            } else {
                bundle.getString("groupMembers", null)?.let { json ->
                    try {
                        moshi.adapter(String::class.java).fromJson(json)
                    } catch (error: Exception) {
                        error.printStackTrace()
                        throw error
                    }
                }
            }
        } else {
            null
        }

        var list: List<GroupMember>? = null
        if (groupMembersJson != null) {
            try {
                // The element type is lost at runtime for List, so Moshi needs an explicit
                // parameterized type to build GroupMember objects.
                val type: ParameterizedType = Types.newParameterizedType(List::class.java, GroupMember::class.java)
                list = moshi.adapter<List<GroupMember>>(type).fromJson(groupMembersJson)
            } catch (error: Exception) {
                // Unreadable saved members fall back to an empty list
            }
        }
        // A missing key, a null result or unreadable JSON all leave the controller with an empty
        // member list.
        groupMembers = list ?: emptyList()
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        val group: Any? = this.group
        val bundle = state.bundle
        // A Group matches none of the native branches and ends up in the else branch as its Moshi
        // JSON string.
        when (group) {
            null -> bundle.remove("group")
            is Boolean -> bundle.putBoolean("group", group)
            is Byte -> bundle.putByte("group", group)
            is Char -> bundle.putChar("group", group)
            is Short -> bundle.putShort("group", group)
            is Int -> bundle.putInt("group", group)
            is Long -> bundle.putLong("group", group)
            is Float -> bundle.putFloat("group", group)
            is Double -> bundle.putDouble("group", group)
            is CharSequence -> bundle.putCharSequence("group", group)
            is String -> bundle.putString("group", group)
            is Parcelable -> bundle.putParcelable("group", group)
            else -> bundle.putString("group", moshi.adapter(Group::class.java).toJson(this.group))
        }

        val groupMembers: Any? = this.groupMembers
        // A plain list of members matches none of the native branches either. It is stored through
        // the untyped List adapter as JSON text, which onViewRestore reads back as a String and
        // parses with the typed adapter.
        when (groupMembers) {
            null -> bundle.remove("groupMembers")
            is Boolean -> bundle.putBoolean("groupMembers", groupMembers)
            is Byte -> bundle.putByte("groupMembers", groupMembers)
            is Char -> bundle.putChar("groupMembers", groupMembers)
            is Short -> bundle.putShort("groupMembers", groupMembers)
            is Int -> bundle.putInt("groupMembers", groupMembers)
            is Long -> bundle.putLong("groupMembers", groupMembers)
            is Float -> bundle.putFloat("groupMembers", groupMembers)
            is Double -> bundle.putDouble("groupMembers", groupMembers)
            is CharSequence -> bundle.putCharSequence("groupMembers", groupMembers)
            is String -> bundle.putString("groupMembers", groupMembers)
            is Parcelable -> bundle.putParcelable("groupMembers", groupMembers)
            else -> bundle.putString("groupMembers", moshi.adapter(List::class.java).toJson(this.groupMembers))
        }
    }

    /*
     *******************************************************************************************************************
     * Private Computed Properties
     *******************************************************************************************************************
     */

    private val hasSearchQuery: Boolean
        get() = personsFilter.query.isNotEmpty()

}
