// A stand-in for the app's backend, for tests and tries on this machine.
// This file: groups, their members and access requests.
package stubs.backend

fun State.group(id: String): Group = groups[id] ?: notFound(Codes.GROUP_NOT_FOUND)

/** Group admins; church admins also administer the HOME group. */
fun State.isGroupAdmin(g: Group, a: Account): Boolean = g.isAdmin(a.id) || (g.type == "HOME" && a.admin && a.approved)

fun State.canCreatePosts(g: Group, a: Account) = g.approved(a.id) && (!g.isRestricted || isGroupAdmin(g, a))

fun State.canCreateEvents(g: Group, a: Account) = canCreatePosts(g, a) && (g.type != "HOME" || a.admin)

/** The caller must be an approved member of the group to read its content. */
fun State.readable(g: Group, a: Account) { if (!g.approved(a.id)) denied() }

fun State.unreadPostNotifications(userId: String, groupId: String?) =
    notifications.values.filter { it.userId == userId && !it.read && (groupId == null || it.groupId == groupId) }

fun State.groupJson(g: Group, viewer: Account): Map<String, Any?> = linkedMapOf(
    "_id" to g.id, "type" to g.type, "name" to g.name, "description" to g.description, "image" to g.image,
    "numberOfApprovedMembers" to g.members.values.count { it.state == "APPROVED" },
    "numberOfUnapprovedMembers" to g.members.values.count { it.state == "PENDING" },
    "numberOfUnreadPosts" to unreadPostNotifications(viewer.id, g.id).size,
    "isRestricted" to g.isRestricted, "canEdit" to isGroupAdmin(g, viewer),
    "canCreatePosts" to canCreatePosts(g, viewer), "canCreateEvents" to canCreateEvents(g, viewer),
    "groupMemberState" to (g.members[viewer.id]?.state ?: "NONE"),
)

fun State.sharedGroupJson(g: Group, viewer: Account): Map<String, Any?> = linkedMapOf(
    "id" to g.id, "name" to g.name, "type" to g.type, "description" to g.description, "image" to g.image,
    "numberOfMembers" to g.members.values.count { it.state == "APPROVED" },
    "groupMemberState" to (g.members[viewer.id]?.state ?: "NONE"),
)

fun State.groupMemberJson(g: Group, a: Account, m: Membership, viewer: Account): Map<String, Any?> =
    profileJson(a, hideEmail = viewer.id != a.id && !viewer.admin).apply {
        put("type", "GROUP_MEMBER")
        put("isAdmin", m.isAdmin || (g.type == "HOME" && a.admin))
        put("isApproved", m.state == "APPROVED")
    }

private fun State.membersJson(g: Group, viewer: Account): List<Map<String, Any?>> {
    val all = isGroupAdmin(g, viewer)
    return g.members.entries.filter { all || it.value.state == "APPROVED" }
        .mapNotNull { (id, m) -> accounts[id]?.let { groupMemberJson(g, it, m, viewer) } }
}

private fun ref(a: Account) = mapOf("_id" to a.id, "firstName" to a.firstName, "lastName" to a.lastName)

private fun State.adminOf(r: Req): Pair<Group, Account> {
    val me = member(r)
    val g = group(r.param("groupId"))
    if (!isGroupAdmin(g, me)) denied()
    return g to me
}

private fun State.addMember(g: Group, userId: String, by: Account) {
    val a = accounts[userId]?.takeIf { it.approved } ?: notFound(Codes.USER_NOT_FOUND)
    if (g.approved(a.id)) return
    g.members.getOrPut(a.id) { Membership() }.state = "APPROVED"
    push(a.id, "USER_ADDED_TO_GROUP", mapOf("admin" to ref(by), "group" to mapOf("_id" to g.id, "name" to g.name)))
}

private fun State.removeMember(g: Group, userId: String) {
    g.members.remove(userId)
    notifications.values.removeAll { it.userId == userId && it.groupId == g.id }
}

fun Router.groupRoutes(s: State) {
    get("/api/v1/groups") { r ->
        val me = s.member(r)
        if (r.bool("isMember") == false) {
            s.groups.values.filter { it.type != "HOME" && !it.approved(me.id) }.map { s.groupJson(it, me) }
        } else {
            val who = s.accounts[r.query["userId"] ?: me.id] ?: notFound(Codes.USER_NOT_FOUND)
            s.groups.values.filter { it.approved(who.id) }.map { s.groupJson(it, me) }
        }
    }
    get("/api/v1/groups/{groupId}") { r -> s.member(r).let { s.groupJson(s.group(r.param("groupId")), it) } }
    post("/api/v1/groups") { r ->
        val me = s.member(r)
        val b = r.json()
        val isRestricted = b.bool("isRestricted") ?: false
        val isStart = b.bool("isStart") ?: false
        if ((isRestricted || isStart) && !me.admin) denied()
        val userIds = b.strList("userIds") ?: emptyList()
        userIds.forEach { id -> if (s.accounts[id]?.approved != true) notFound(Codes.USER_NOT_FOUND) }
        val g = Group(newId(), if (isStart) "START" else "INVITATION_ONLY", b.reqStr("name"), b.str("description"), isRestricted)
        g.members[me.id] = Membership("APPROVED", isAdmin = true)
        s.groups[g.id] = g
        userIds.forEach { s.addMember(g, it, me) }
        s.groupJson(g, me)
    }
    patch("/api/v1/groups/{groupId}") { r ->
        val (g, me) = s.adminOf(r)
        val b = r.json()
        val isRestricted = b.bool("isRestricted") ?: false
        val isStart = b.bool("isStart") ?: false
        if ((isRestricted != g.isRestricted || (g.type != "HOME" && isStart != (g.type == "START"))) && !me.admin) denied()
        g.name = b.reqStr("name")
        g.description = b.str("description")
        g.isRestricted = isRestricted
        if (g.type != "HOME") g.type = if (isStart) "START" else "INVITATION_ONLY"
        s.groupJson(g, me)
    }
    delete("/api/v1/groups/{groupId}") { r ->
        val (g, _) = s.adminOf(r)
        if (g.type == "HOME") denied()
        s.groups.remove(g.id)
        s.posts.values.filter { it.groupId == g.id }.map { it.id }.forEach { s.removePost(it) }
        s.events.values.removeAll { it.groupId == g.id }
        Unit
    }
    patch("/api/v1/groups/{groupId}/image") { r ->
        val (g, _) = s.adminOf(r)
        s.imageFromParts(r.multipart()).also { g.image = it }
    }
    get("/api/v2/groups/{groupId}/members") { r ->
        val me = s.member(r)
        val g = s.group(r.param("groupId"))
        // Any church member sees a group's approved members (its page lists them to outsiders too).
        val list = s.membersJson(g, me)
        if (r.bool("isApproved") == true) list.filter { it["isApproved"] == true } else list
    }
    patch("/api/v1/groups/{groupId}/members") { r ->
        val (g, me) = s.adminOf(r)
        val ids = r.json().strList("userIds") ?: bad()
        ids.forEach { id -> if (s.accounts[id]?.approved != true) notFound(Codes.USER_NOT_FOUND) }
        ids.forEach { s.addMember(g, it, me) }
        s.membersJson(g, me)
    }
    patch("/api/v1/groups/{groupId}/members/{userId}/admin") { r ->
        val (g, _) = s.adminOf(r)
        val m = g.members[r.param("userId")]?.takeIf { it.state == "APPROVED" } ?: notFound(Codes.GROUP_MEMBER_NOT_FOUND)
        m.isAdmin = true
        Unit
    }
    delete("/api/v1/groups/{groupId}/members/{userId}") { r ->
        val (g, _) = s.adminOf(r)
        if (g.type == "HOME") denied()
        if (g.members[r.param("userId")] == null) notFound(Codes.GROUP_MEMBER_NOT_FOUND)
        s.removeMember(g, r.param("userId"))
        Unit
    }
    patch("/api/v1/groups/{groupId}/grantaccess") { r ->
        val (g, me) = s.adminOf(r)
        (r.json().strList("userIds") ?: bad()).forEach { id ->
            val m = g.members[id]?.takeIf { it.state == "PENDING" } ?: return@forEach
            m.state = "APPROVED"
            val a = s.accounts[id] ?: return@forEach
            s.push(id, "USER_ACCESS_GRANTED_TO_GROUP", mapOf("userId" to id, "userFirstName" to a.firstName,
                "userLastName" to a.lastName, "groupId" to g.id, "groupName" to g.name))
        }
        s.groupJson(g, me)
    }
    patch("/api/v1/groups/{groupId}/denyaccess") { r ->
        val (g, me) = s.adminOf(r)
        (r.json().strList("userIds") ?: bad()).forEach { id ->
            if (g.members[id]?.state != "PENDING") return@forEach
            g.members.remove(id)
            s.push(id, "USER_ACCESS_DENIED_TO_GROUP", mapOf("groupId" to g.id, "groupName" to g.name))
        }
        s.groupJson(g, me)
    }
    post("/api/v1/groups/{groupId}/requestaccess") { r ->
        val me = s.member(r)
        val g = s.group(r.param("groupId"))
        if (g.members[me.id] == null) {
            if (g.type == "START") {
                g.members[me.id] = Membership("APPROVED")
            } else {
                g.members[me.id] = Membership("PENDING")
                g.members.filter { it.value.isAdmin && it.value.state == "APPROVED" }.keys
                    .filter { s.accounts[it]?.isGroupMemberAccessRequestsEnabled == true }
                    .forEach {
                        s.push(it, "USER_REQUESTED_ACCESS_TO_GROUP", mapOf("groupId" to g.id, "groupName" to g.name,
                            "userId" to me.id, "userFirstName" to me.firstName, "userLastName" to me.lastName))
                    }
            }
        }
        s.groupJson(g, me)
    }
    post("/api/v1/groups/{groupId}/withdrawaccessrequest") { r ->
        val me = s.member(r)
        val g = s.group(r.param("groupId"))
        if (g.members[me.id]?.state == "PENDING") g.members.remove(me.id)
        s.groupJson(g, me)
    }
    patch("/api/v1/groups/{groupId}/leave") { r ->
        val me = s.member(r)
        val g = s.group(r.param("groupId"))
        if (g.type == "HOME") denied()
        if (g.members[me.id] == null) notFound(Codes.GROUP_MEMBER_NOT_FOUND)
        s.removeMember(g, me.id)
        Unit
    }
}
