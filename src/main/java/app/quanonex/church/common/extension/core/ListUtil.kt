package app.quanonex.church.common.extension.core

import app.quanonex.church.model.Post

/**
 * A copy with the element at the index replaced; an index outside the list gives an unchanged
 * copy.
 */
fun <T> List<T>.replaceElement(index: Int, element: T): List<T> =
    mapIndexed { i, current -> if (i == index) element else current }

/**
 * A copy with the first element equal to old replaced by new; without one, an
 * unchanged copy.
 */
fun <T> List<T>.replaceElement(old: T, new: T): List<T> =
    replaceElement(indexOf(old), new)

/**
 * As replaceElement(index, element); with keepId the new post takes the replaced post's id.
 */
fun List<Post>.replaceElement(index: Int, element: Post, keepId: Boolean): List<Post> {
    val replacement = getOrNull(index)?.takeIf { keepId }?.let { element.copy(_id = it._id) } ?: element
    return replaceElement(index, replacement)
}

/**
 * Removes the element when the list holds it, otherwise adds it at the end.
 */
fun <T> List<T>.toggle(element: T): List<T> = if (element in this) this - element else this + element
