/*
 * Gives empty defaults for all three TabLayout tab callbacks, so subclasses override only the ones
 * they need.
 */
package app.quanonex.church.common.extension.android

import com.google.android.material.tabs.TabLayout

abstract class OnTabSelectedListener : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onTabSelected(tab: TabLayout.Tab) {}

    override fun onTabUnselected(tab: TabLayout.Tab) {}
}
