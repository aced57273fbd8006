/*
 * Renders a settings screen that switches between two environments, stored as the boolean "test"
 * flag in the preferences returned by spf(). EnvironmentSettingsScreen reads that flag once into
 * Compose state, then draws a title and two EnvironmentOption rows. Each row's click handler
 * updates both the state and the stored preference. EnvironmentOption is a stateless row: it shows
 * a checked or unchecked icon chosen from its checked argument and passes clicks on to the caller.
 */
package com.miteria.cargo.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.base.Title
import com.miteria.cargo.extensions.spf
import com.miteria.cargo.theme.CargoColors

@Composable
fun EnvironmentSettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    // remember keeps the same SharedPreferences instance across recompositions instead of calling
    // spf() again each time.
    val preferences: SharedPreferences = remember { context.spf() }
    // With no stored "test" key the flag is false, so the second option starts selected; it is
    // read only on first composition, because remember has no keys.
    val isTest = remember { mutableStateOf(preferences.getBoolean("test",false)) }
    Column (
        modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Title(navController, "环境设置", true)
        EnvironmentOption("测试环境", isTest.value) {
            // The guard turns a click on the already selected row into a no-op, so no redundant
            // preference write happens.
            if (!isTest.value) {
                isTest.value = true
                val editor = preferences.edit()
                editor.putBoolean("test",true)
                // apply() writes asynchronously, and the state was already changed above, so the
                // rows redraw without waiting for storage.
                editor.apply()
            }
        }
        // Both rows are driven by opposite values of one state, so exactly one is shown as checked
        // at any time.
        EnvironmentOption("正式环境", !isTest.value) {
            if (isTest.value) {
                isTest.value = false
                val editor = preferences.edit()
                editor.putBoolean("test",false)
                editor.apply()
            }
        }
    }
}

@Composable
fun EnvironmentOption(title: String, checked: Boolean, onClick: () -> Unit) {
    // The source is remembered across recompositions, and passing indication = null means a press
    // draws no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon below uses Color.Unspecified as its tint, so these drawables keep their own
        // colors.
        val checkedIcon = if (checked) R.drawable.ic_checked_small else R.drawable.ic_unchecked_small
        val checkedDescription = if (checked) "已选择" else "未选择"
        Icon(
            painter = painterResource(id = checkedIcon),
            contentDescription = checkedDescription,
            modifier = Modifier.size(16.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = CargoColors.COLOR_FF323232,
            fontSize = 16.sp
        )
    }
}
