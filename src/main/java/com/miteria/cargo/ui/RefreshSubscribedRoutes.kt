/*
 * Suspending wrapper that only delegates to the subscription view model's refreshData.
 */
package com.miteria.cargo.ui

import com.miteria.cargo.viewmodel.ViewModelSubscription

internal suspend fun refreshSubscribedRoutes(viewModel: ViewModelSubscription) {
    viewModel.refreshData()
}
