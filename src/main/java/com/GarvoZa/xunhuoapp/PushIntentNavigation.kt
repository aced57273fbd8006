package com.GarvoZa.xunhuoapp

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
