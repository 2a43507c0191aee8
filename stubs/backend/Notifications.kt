// A stand-in for the app's backend, for tests and tries on this machine.
// This file: notifications' read state, notification settings, device tokens, statistics, UGC reports.
package stubs.backend

fun State.notificationSettingsJson(a: Account): Map<String, Any?> = linkedMapOf(
    "enabledGroupIds" to groups.values.filter { it.approved(a.id) && it.id !in a.disabledNotificationGroupIds }.map { it.id },
    "isRegisteredUsersEnabled" to a.isRegisteredUsersEnabled,
    "isGroupMemberAccessRequestsEnabled" to a.isGroupMemberAccessRequestsEnabled,
)

fun Router.notificationRoutes(s: State) {
    post("/api/v1/notifications/markasread") { r ->
        val me = s.auth(r)
        val b = r.json()
        b["groups"]?.asList()?.map { it.asObject() }?.forEach { g ->
            val groupId = g.str("id") ?: bad()
            val from = reqIso(g.str("from"))
            s.notifications.values.filter { n ->
                n.userId == me.id && (groupId.isEmpty() || n.groupId == groupId) &&
                    (s.posts[n.postId]?.createdAt ?: Long.MIN_VALUE) <= from
            }.forEach { it.read = true }
        }
        val ids = b.strList("notificationIds") ?: emptyList()
        s.notifications.values.filter { it.userId == me.id && it.id in ids }.forEach { it.read = true }
        Unit
    }
    post("/api/v1/notifications/{notificationId}/markasread") { r ->
        val me = s.auth(r)
        s.notifications[r.param("notificationId")]?.takeIf { it.userId == me.id }?.read = true
        Unit
    }
    get("/api/v1/notificationsettings") { r -> s.notificationSettingsJson(s.auth(r)) }
    patch("/api/v1/notificationsettings") { r ->
        val me = s.auth(r)
        val b = r.json()
        val enabled = b.strList("enabledGroupIds") ?: bad()
        me.disabledNotificationGroupIds.clear()
        s.groups.values.filter { it.approved(me.id) && it.id !in enabled }.forEach { me.disabledNotificationGroupIds += it.id }
        if (me.admin) me.isRegisteredUsersEnabled = b.bool("isRegisteredUsersEnabled") ?: me.isRegisteredUsersEnabled
        me.isGroupMemberAccessRequestsEnabled = b.bool("isGroupMemberAccessRequestsEnabled") ?: me.isGroupMemberAccessRequestsEnabled
        s.notificationSettingsJson(me)
    }
    post("/api/v1/devicetokens") { r ->
        val me = s.auth(r)
        val b = r.json()
        s.deviceTokens.getOrPut(me.id) { mutableMapOf() }[b.reqStr("deviceId")] = b.reqStr("token")
        Unit
    }
    post("/api/v1/statistics/device") { r ->
        val b = r.json()
        s.deviceStatistics[b.reqStr("deviceId")] = b
        Unit
    }
    post("/api/v1/ugcreports") { r ->
        val me = s.auth(r)
        val b = r.json()
        val postId = b.str("postId")?.also { s.post(it) }
        val userId = b.str("userId")?.also { if (s.accounts[it] == null) notFound(Codes.USER_NOT_FOUND) }
        s.ugcReports += UgcReport(me.id, b.reqStr("reason"), postId, if (postId == null) userId else null)
        s.log("UGC report by ${me.emailAddress}: ${Json.write(b)}")
        Unit
    }
}
