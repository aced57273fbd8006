package com.GarvoZa.xunhuoapp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
@Suppress("FunctionName")
internal fun MainActivityContent(activity: MainActivity) {
    // Surface fills the whole window, so MainActivityScreen draws over the theme's surface colour.
    Surface(modifier = Modifier.fillMaxSize()) {
        MainActivityScreen(activity)
    }
}
