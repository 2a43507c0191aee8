/*
 * Holds a group's identity, display content, member and unread-post counts, local UI flags and
 * permission flags as an immutable value, with equality and hashing narrowed to a subset of those
 * fields.
 */
package app.quanonex.church.model

import java.util.Objects

/**
 * Only equals and hashCode are overridden, so the generated copy, toString and componentN
 * functions still cover every constructor property.
 */
data class Group(
    val _id: String,
    val type: GroupType,
    val name: String,
    val description: String?,
    val image: Image?,
    val numberOfApprovedMembers: Int = 0,
    val numberOfUnapprovedMembers: Int = 0,
    val numberOfUnreadPosts: Int = 0,
    val isRestricted: Boolean = false,
    val isLocallyUpdated: Boolean = false,
    val isSelected: Boolean = false,
    val canEdit: Boolean,
    val canCreatePosts: Boolean = true,
    val canCreateEvents: Boolean = true,
    val groupMemberState: GroupMemberState = GroupMemberState.APPROVED
) {

    /**
     * Compares id, name, description, image and permission flags only; type, counts and local state are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Group) {
            // Because counts, isSelected and groupMemberState are left out, a copy whose
            // numberOfUnreadPosts goes from 0 to 3 is still equal to the original.
            return _id == other._id &&
                    name == other.name &&
                    description == other.description &&
                    image == other.image &&
                    canEdit == other.canEdit &&
                    isRestricted == other.isRestricted &&
                    canCreatePosts == other.canCreatePosts &&
                    canCreateEvents == other.canCreateEvents
        }
        return false
    }

    /**
     * Hashes the same fields that equals() compares.
     */
    override fun hashCode(): Int {
        // Equal groups must hash equally, so a field added to equals has to be added here too.
        return Objects.hash(_id, name, description, image, canEdit, isRestricted, canCreatePosts, canCreateEvents)
    }
}
