/*
 * Click handler for one region that passes the region to onRegionSelected when enabled and
 * otherwise only shows a toast.
 */
package com.miteria.cargo.ui

import com.miteria.cargo.data.Region
import com.miteria.cargo.extensions.showToast

internal class RegionClickAction(
    private val isEnabled: Boolean,
    private val onRegionSelected: (Region) -> Unit,
    private val region: Region,
) : Function0<Unit> {
    override fun invoke() {
        if (isEnabled) {
            onRegionSelected(region)
        } else {
            showToast("此区域暂未开放，敬请期待")
        }
    }
}
