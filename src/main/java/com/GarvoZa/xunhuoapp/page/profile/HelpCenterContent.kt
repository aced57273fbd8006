/*
 * Shows help categories as a horizontally scrolling tab row, with the selected category's question
 * titles below. The selection lives in the view model state as firstIndex: tapping a tab calls
 * selectFirst, and the list reads currentDetails from the same state. Tapping a question navigates
 * with list positions rather than ids, so the detail screen must resolve the same positions in the
 * same order.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

/** 常见问题：分类标签一行，其下为选中分类的问题；点问题进入 help_center_detail/{分类下标}/{问题下标} */
@Composable
internal fun HelpCenterContent(uiState: HelpCenterUiState, model: HelpCenterViewModel, nav: NavController) {
    Column(Modifier.fillMaxSize().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            uiState.list.forEachIndexed { index, catalog ->
                val selected = index == uiState.firstIndex
                Text(
                    text = catalog.name.orEmpty(),
                    modifier = Modifier.clickable { model.selectFirst(index) }.padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (selected) CommonTheme.baseColor else Color(0xFF5C606B),
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // index is the position within currentDetails and becomes the second route segment;
            // for example, the third question under the second tab opens help_center_detail/1/2.
            itemsIndexed(uiState.currentDetails) { index, detail ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { nav.navigate("help_center_detail/${uiState.firstIndex}/$index") }
                        .padding(horizontal = 10.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(detail.title.orEmpty(), Modifier.weight(1f), color = Color(0xFF000401), fontSize = 15.sp)
                    Image(painterResource(R.drawable.ic_all_inter_right), contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}
