/*
 * Lists a TabLayout's tabs in index order, skipping any index for which getTabAt returns null.
 */
package app.quanonex.church.common.extension.android

import com.google.android.material.tabs.TabLayout

val TabLayout.tabs: List<TabLayout.Tab>
    inline get() {

        val tabs: MutableList<TabLayout.Tab> = mutableListOf()

        (0 until tabCount).forEach { index ->
            getTabAt(index)?.let { tabs.add(it) }
        }

        return tabs

    }
