package app.quanonex.church.common.mvc

/**
 * Runs on the controller MvcCoordinator builds for the page being started (typed Any, so the
 * handler casts it), before that page shows.
 */
typealias ControllerPreparationHandler = (Any) -> Unit
