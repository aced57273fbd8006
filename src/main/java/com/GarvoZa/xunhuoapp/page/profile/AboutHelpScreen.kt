/*
 * Lists three help rows in a profile card. Each row navigates with launchSingleTop, so repeated
 * taps do not stack duplicate copies of a destination on top.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/** 关于与帮助：帮助中心、意见反馈、关于我们 */
@Composable
fun AboutHelpScreen(nav: NavController) {
    ProfilePage("关于与帮助", nav) {
        ProfileCard {
            AccountSettingRow("帮助中心", "") { nav.navigate("help_center") { launchSingleTop = true } }
            AccountSettingRow("意见反馈", "") { nav.navigate("feedback") { launchSingleTop = true } }
            AccountSettingRow("关于我们", "") { nav.navigate("about_us") { launchSingleTop = true } }
        }
    }
}
