package app.quanonex.church.common.extension.core

/**
 * Drops the entries whose value is null; the rest keep their order.
 */
@Suppress("UNCHECKED_CAST")
fun <K, V : Any> Map<K, V?>.filterValuesNotNull(): Map<K, V> = filterValues { it != null } as Map<K, V>

/**
 * The key of the first entry, in the map's order, that satisfies the predicate; null when none
 * does.
 */
fun <K, V> Map<K, V>.firstKeyOrNull(predicate: (K, V) -> Boolean): K? =
    entries.firstOrNull { predicate(it.key, it.value) }?.key
