package app.quanonex.church.common.mvc

/**
 * The view side of a screen's MVC triple. Each screen's View interface declares its own typed
 * dataSource and delegate, which its controller assigns; this contract only lets the controller
 * ask the view to read its data source again.
 */
interface MvcView {

    /**
     * The data source's answers have changed: the view reads them again and updates what it
     * shows. Callers may be on any thread.
     */
    fun notifyDataChanged()
}
