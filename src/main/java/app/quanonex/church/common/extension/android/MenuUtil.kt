/*
 * Lists a menu's items in index order, building a new list with getItem.
 */
package app.quanonex.church.common.extension.android

import android.view.Menu
import android.view.MenuItem

val Menu.items: List<MenuItem>
    get() {
        return (0 until size()).map(::getItem)
    }
