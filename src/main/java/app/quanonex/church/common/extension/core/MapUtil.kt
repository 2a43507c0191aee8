package app.quanonex.church.common.extension.core

/**
 * Drops the entries whose value is null; the rest keep their order.
 */
@Suppress("UNCHECKED_CAST")
fun <K, V : Any> Map<K, V?>.filterValuesNotNull(): Map<K, V> = filterValues { it != null } as Map<K, V>
