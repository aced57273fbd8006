/*
 * Lays out the green channel screen as a 92 dp sidebar of second-level categories next to a list
 * that fills the remaining width. Both read the shared state, and each recomposes when it changes.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode

internal class GreenChannelBody(
  private val model: GreenChannelViewModel,
  private val state: State<GreenUiState>,
) {
  @Composable
  fun Content() {
    Row(modifier = Modifier.fillMaxSize()) {
      SecondSidebar(
        state.value.secondCats,
        state.value.secondId,
        remember(model) { { node: GreenCategoryNode -> model.selectSecond(node) } },
        modifier = Modifier.width(92.dp),
      )

      // Weight 1f gives the list all space left after the sidebar.
      RightList(
        state.value.list,
        state.value.loading,
        state.value.loadingMore,
        state.value.total,
        remember(model) { { model.loadMore() } },
        modifier = Modifier.weight(1f).fillMaxHeight(),
      )
    }
  }
}
