/*
 * Renders one subscribed route card in a lazy list. The card's edit action stages the route in the
 * view model and opens the add screen, and its detail action opens the detail screen; both routes
 * carry the route id.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.miteria.cargo.data.SubscribedRoute
import com.miteria.cargo.viewmodel.ViewModelSubscription

@Composable
internal fun LazyItemScope.SubscribedRoutesItemContent(
    items: List<SubscribedRoute>,
    viewModel: ViewModelSubscription,
    navController: NavHostController,
    index: Int
) {
    // index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
    val route = items[index]

    // The load call is issued before navigate, so the route is staged before the add screen is
    // pushed.
    val onEdit = remember(viewModel, route, navController) {
        {
            viewModel.loadSubscribedRouteToTmp(route.id)
            navController.navigate(
                "goods_subscription_add?subscriptionId=${route.id}"
            )
        }
    }

    val onDetail = remember(navController, route) {
        {
            navController.navigate(
                "goods_subscription_detail?subscriptionId=${route.id}"
            )
        }
    }

    SubscribedRouteCard(
        route = route,
        onClick = onEdit,
        onDetailClick = onDetail
    )
}
