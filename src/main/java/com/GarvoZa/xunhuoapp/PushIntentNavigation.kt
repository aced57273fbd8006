package com.GarvoZa.xunhuoapp

import kotlinx.coroutines.flow.first

internal class PushIntentNavigation(
    private val navController: androidx.navigation.NavHostController,
    private val activity: MainActivity
) : java.lang.Runnable {
    /**
     * Reads activity.intent when run, so it sees the latest intent set by onNewIntent.
     */
    override fun run() {
        com.GarvoZa.xunhuoapp.integrations.push.PushIntentHandler.handlePushIntentIfAny(
            navController, activity.intent
        )
    }
}

/**
 * Waits until "home" first shows, then hands the launch intent's push payload (if any) to the
 * push handler; later pushes arrive through MainActivity.onNewIntent.
 */
internal suspend fun handleNavStart(navController: androidx.navigation.NavHostController, activity: MainActivity) {
    HomeRouteFilterFlow(CurrentRouteFlow(navController.currentBackStackEntryFlow)).first()
    PushIntentNavigation(navController, activity).run()
}
