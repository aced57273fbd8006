package com.GarvoZa.xunhuoapp.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.GarvoZa.xunhuoapp.page.common.RichHtmlView

/** The protocol's rich text inside the white card; the card scrolls, the WebView takes its full height. */
@Composable
fun ProtocolScreenCardContent(uiState: ProtocolUiState) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        RichHtmlView(html = uiState.content, modifier = Modifier.fillMaxWidth())
    }
}
