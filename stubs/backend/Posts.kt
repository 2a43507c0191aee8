// A stand-in for the app's backend, for tests and tries on this machine.
// This file: posts (paging, read state, sharing, media), comments and "inspire" feeds.
package stubs.backend

private val CONTENT_TYPES = setOf("NORMAL", "GIVING", "DISCOVER_GROUPS")

fun State.post(id: String): Post = posts[id] ?: notFound(Codes.POST_NOT_FOUND)

fun State.canEditPost(p: Post, a: Account) = p.creatorId == a.id || groups[p.groupId]?.let { isGroupAdmin(it, a) } == true

private fun userRef(a: Account?) = a?.let { mapOf("_id" to it.id, "firstName" to it.firstName, "lastName" to it.lastName) }

fun feedJson(f: Feed) = mapOf("id" to f.id, "name" to f.name, "description" to f.description, "image" to f.image)

fun State.postJson(p: Post, viewer: Account, embed: Boolean = true): Map<String, Any?> {
    val g = groups[p.groupId]
    val (creatorId, creatorName, creatorImage) = when (p.type) {
        "GROUP" -> Triple(g?.id, g?.name, g?.image)
        "FEED" -> feeds[p.creatorId].let { Triple(it?.id, it?.name, it?.image) }
        else -> accounts[p.creatorId].let { Triple(it?.id, it?.name?.ifEmpty { null }, it?.image) }
    }
    val oldest = posts.values.filter { it.groupId == p.groupId }.minByOrNull { it.createdAt }
    val shared = if (embed) p.sharedPostId?.let { posts[it] } else null
    return linkedMapOf(
        "_id" to p.id, "type" to p.type, "contentType" to p.contentType,
        "groupId" to p.groupId, "groupName" to g?.name,
        "creatorId" to creatorId, "creatorName" to creatorName, "creatorImage" to creatorImage,
        "message" to p.message, "images" to p.images, "videos" to p.videos, "pdfs" to p.pdfs,
        "linkPreviews" to p.linkPreviews,
        "fundraiser" to p.fundraiserId?.let { fundraisers[it] }?.let { postFundraiserJson(it) },
        "sharedPostId" to p.sharedPostId,
        "sharedPost" to listOfNotNull(shared?.let { postJson(it, viewer, embed = false) }),
        "sharedGroupId" to p.sharedGroupId,
        "sharedGroup" to p.sharedGroupId?.let { groups[it] }?.let { sharedGroupJson(it, viewer) },
        "numberOfComments" to comments.values.count { it.postId == p.id },
        "canEdit" to canEditPost(p, viewer),
        "isFirstInGroup" to (oldest?.id == p.id),
        "postPlacedInGroupNotificationId" to
            notifications.values.firstOrNull { it.userId == viewer.id && it.postId == p.id && !it.read }?.id,
        "createdAt" to iso(p.createdAt), "updatedAt" to iso(p.updatedAt),
    )
}

fun State.commentJson(c: Comment, viewer: Account): Map<String, Any?> = linkedMapOf(
    "_id" to c.id, "createdAt" to iso(c.createdAt), "updatedAt" to iso(c.updatedAt), "postId" to c.postId,
    "message" to c.message, "creator" to accounts[c.creatorId]?.let { profileJson(it, hideEmail = it.id != viewer.id) },
    "canEdit" to (c.creatorId == viewer.id || posts[c.postId]?.let { p -> groups[p.groupId]?.let { isGroupAdmin(it, viewer) } } == true),
)

/** A post's time: unique and increasing, so the `from` cursor never skips a post. */
fun State.nextPostMillis(): Long = maxOf(now(), lastPostMillis + 1).also { lastPostMillis = it }

/** Adds a post with its "post placed in group" notifications (and logged pushes) for the other members. */
fun State.placePost(p: Post) {
    posts[p.id] = p
    val g = groups[p.groupId] ?: return
    val payload = mapOf(
        "group" to mapOf("_id" to g.id, "name" to g.name),
        "post" to mapOf("_id" to p.id, "type" to p.type, "creator" to userRef(accounts[p.creatorId]), "message" to p.message),
    )
    g.members.filter { it.value.state == "APPROVED" && it.key != p.creatorId }.keys.forEach { userId ->
        Notification(newId(), userId, "POST_PLACED_IN_GROUP", g.id, p.id).also { notifications[it.id] = it }
        if (accounts[userId]?.disabledNotificationGroupIds?.contains(g.id) == false) push(userId, "POST_PLACED_IN_GROUP", payload)
    }
}

fun State.removePost(id: String) {
    posts.remove(id)
    comments.values.removeAll { it.postId == id }
    notifications.values.removeAll { it.postId == id }
}

/** The caller's groups to list content of: one group (must be a member) or all approved ones. */
fun State.listedGroupIds(r: Req, me: Account): Set<String> =
    r.query["groupId"]?.takeIf { it.isNotEmpty() }?.let { id -> group(id).also { readable(it, me) }; setOf(id) }
        ?: groups.values.filter { it.approved(me.id) }.map { it.id }.toSet()

private fun State.applyPostParts(p: Post, mp: Multipart, old: MediaSet?) {
    val contentType = mp.text("contentType")?.also { if (it !in CONTENT_TYPES) bad() } ?: "NORMAL"
    val fundraiserId = mp.text("fundraiserId")?.takeIf { it.isNotEmpty() }?.also { fundraiser(it) }
    val previews = linkPreviews(mp)
    val media = media(mp, old)
    p.contentType = contentType
    p.fundraiserId = fundraiserId
    p.message = mp.text("message")?.takeIf { it.isNotBlank() }
    p.images = media.images
    p.videos = media.videos
    p.pdfs = media.pdfs
    p.linkPreviews = previews
}

fun Router.postRoutes(s: State) {
    get("/api/v4/posts") { r ->
        val me = s.member(r)
        val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        val from = r.query["from"]?.let { reqIso(it) } ?: Long.MAX_VALUE
        val groupIds = s.listedGroupIds(r, me)
        s.posts.values.filter { it.groupId in groupIds && it.createdAt < from }
            .sortedByDescending { it.createdAt }.take(limit).map { s.postJson(it, me) }
    }
    get("/api/v4/posts/{postId}") { r ->
        val me = s.member(r)
        val p = s.post(r.param("postId"))
        s.readable(s.group(p.groupId), me)
        s.postJson(p, me)
    }
    post("/api/v4/posts") { r ->
        val me = s.member(r)
        val mp = r.multipart()
        val g = s.group(mp.text("groupId") ?: bad())
        if (!s.canCreatePosts(g, me)) denied()
        val sharedPostId = mp.text("sharedPostId")?.takeIf { it.isNotEmpty() }?.also { s.post(it) }
        val sharedGroupId = mp.text("sharedGroupId")?.takeIf { it.isNotEmpty() }?.also { s.group(it) }
        val p = Post(newId(), g.id, "USER", "NORMAL", me.id, sharedPostId, sharedGroupId, s.nextPostMillis())
        s.applyPostParts(p, mp, null)
        val empty = p.message == null && p.images.isEmpty() && p.videos.isEmpty() && p.pdfs.isEmpty() &&
            p.linkPreviews.isEmpty() && p.fundraiserId == null && sharedPostId == null && sharedGroupId == null
        if (empty && p.contentType == "NORMAL") bad()
        s.placePost(p)
        s.postJson(p, me)
    }
    patch("/api/v4/posts/{postId}") { r ->
        val me = s.member(r)
        val p = s.post(r.param("postId"))
        if (!s.canEditPost(p, me)) denied()
        s.applyPostParts(p, r.multipart(), MediaSet(p.images, p.videos, p.pdfs))
        p.updatedAt = maxOf(now(), p.createdAt + 1)
        s.postJson(p, me)
    }
    delete("/api/v4/posts/{postId}") { r ->
        val me = s.member(r)
        val p = s.post(r.param("postId"))
        if (!s.canEditPost(p, me)) denied()
        s.removePost(p.id)
        Unit
    }

    get("/api/v1/comments") { r ->
        val me = s.member(r)
        val p = s.post(r.query["postId"] ?: bad())
        s.readable(s.group(p.groupId), me)
        s.comments.values.filter { it.postId == p.id }.reversed().sortedByDescending { it.createdAt }.map { s.commentJson(it, me) }
    }
    post("/api/v1/comments") { r ->
        val me = s.member(r)
        val b = r.json()
        val p = s.post(b.reqStr("postId"))
        val g = s.group(p.groupId)
        s.readable(g, me)
        val c = Comment(newId(), p.id, me.id, b.reqStr("message").trim(), now()).also { s.comments[it.id] = it }
        val creatorId = p.creatorId
        if (p.type == "USER" && creatorId != null && creatorId != me.id && s.accounts[creatorId] != null) {
            s.push(creatorId, "COMMENT_ON_POST", mapOf(
                "group" to mapOf("_id" to g.id, "name" to g.name),
                "post" to mapOf("_id" to p.id, "type" to p.type, "creator" to userRef(s.accounts[creatorId]), "message" to p.message),
                "comment" to mapOf("_id" to c.id, "creator" to userRef(me), "message" to c.message),
            ))
        }
        s.commentJson(c, me)
    }
    patch("/api/v1/comments/{commentId}") { r ->
        val me = s.member(r)
        val c = s.comments[r.param("commentId")] ?: notFound(Codes.COMMENT_NOT_FOUND)
        if (s.commentJson(c, me)["canEdit"] != true) denied()
        c.message = r.json().reqStr("message").trim()
        c.updatedAt = maxOf(now(), c.createdAt + 1)
        s.commentJson(c, me)
    }
    delete("/api/v1/comments/{commentId}") { r ->
        val me = s.member(r)
        val c = s.comments[r.param("commentId")] ?: notFound(Codes.COMMENT_NOT_FOUND)
        if (s.commentJson(c, me)["canEdit"] != true) denied()
        s.comments.remove(c.id)
        Unit
    }

    get("/api/v1/inspire/feeds/{feedId}") { r ->
        s.member(r)
        feedJson(s.feeds[r.param("feedId")] ?: notFound(Codes.NOT_FOUND))
    }
}

/** Outside /api: adds a feed and its FEED post to the HOME group, as the outside publisher would. */
fun State.addFeed(b: JsonObject): Map<String, Any?> {
    val feed = Feed(newId(), b.reqStr("name"), b.str("description"), b.str("imageKey")?.let { imageOfKey(it) })
    feeds[feed.id] = feed
    val p = Post(newId(), homeGroup.id, "FEED", "NORMAL", feed.id, null, null, nextPostMillis())
    p.message = b.str("message") ?: feed.description
    placePost(p)
    log("feed ${feed.name} added with post ${p.id}")
    return mapOf("feed" to feedJson(feed), "postId" to p.id)
}
