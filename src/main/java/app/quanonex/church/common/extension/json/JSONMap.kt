package app.quanonex.church.common.extension.json

/**
 * A parsed JSON object: keys are strings, values whatever Moshi reads (numbers as Double).
 */
typealias JSONMap = Map<String, Any?>
