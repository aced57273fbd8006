/*
 * Renders the subscribed-routes screen, a pull-to-refresh list of the user's route subscriptions
 * with an add button under it. SubscribedRoutesScreen collects the route list and two loading
 * flags from ViewModelSubscription as Compose state. It then shows one of three bodies: a spinner,
 * an empty-state illustration, or a LazyColumn whose rows are built by
 * SubscribedRoutesItemContent. A refresh runs refreshSubscribedRoutes in a coroutine tied to the
 * composition, and the header follows the view model's isRefreshing flag. SubscribedRouteCard
 * turns a route's comma-separated filter fields into tag labels, then shows either a searching
 * notice or its first two matched cargo items through CargoItemPreview.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.data.SubscribedRoute
import com.miteria.cargo.extensions.getTimeAgo
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.ViewModelSubscription
import com.miteria.cargo.widget.CargoLoadingIndicator
import com.king.ultraswiperefresh.UltraSwipeRefresh
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshFooter
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshHeader
import com.king.ultraswiperefresh.rememberUltraSwipeRefreshState
import kotlinx.coroutines.launch

/**
 * listState defaults to a remembered state, but a caller can pass in its own so that the caller
 * keeps the scroll position.
 */
@Composable
fun SubscribedRoutesScreen(
    navController: NavHostController,
    viewModel: ViewModelSubscription,
    listState: LazyListState = rememberLazyListState()
) {
    // Each collectAsState call subscribes to a view-model flow, and every new emission recomposes
    // this screen, so the branches below follow the latest list and flags.
    val subscribedRoutes by viewModel.subscribedRoutes.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // This scope is cancelled when the composable leaves composition, and a refresh still running
    // in it is cancelled too.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height the add button leaves free, so a long list
        // cannot push the button off the bottom.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // 使用 UltraSwipeRefresh 包裹列表内容
            val state = rememberUltraSwipeRefreshState(isRefreshing, false)
            // Load-more is switched off and its callback is empty, so only the pull-down gesture
            // has an effect. alwaysScrollable lets that gesture start even over the loading or
            // empty boxes, which do not scroll.
            UltraSwipeRefresh(
                state = state,
                onRefresh = {
                    scope.launch {
                        // The indicator stops only when the view model clears isRefreshing, not
                        // when this launch returns.
                        refreshSubscribedRoutes(viewModel)
                    }
                },
                onLoadMore = {},
                modifier = Modifier.fillMaxSize(),
                loadMoreEnabled = false,
                alwaysScrollable = true,
                headerIndicator = { ClassicRefreshHeader(it) },
                footerIndicator = { ClassicRefreshFooter(it) }
            ) {
                // The spinner appears only while loading with no data yet. A reload with routes
                // already present keeps the old list on screen. Example: isLoading true with 3
                // routes takes the list branch, and isLoading false with 0 routes takes the empty
                // state.
                if (isLoading && subscribedRoutes.isEmpty()) {
                    // 显示加载状态
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CargoLoadingIndicator(dotColor = CargoColors.PRICE_COLOR)
                            Text(
                                text = "加载中...",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                } else if (subscribedRoutes.isEmpty()) {
                    // 空状态
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(
                                painter = painterResource(id = R.mipmap.ic_subscription_empty),
                                contentDescription = "空状态",
                                modifier = Modifier.height(150.dp)
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(
                                text = "暂无订阅的路线",
                                color = CargoColors.COLOR_FF4B4A4E,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Normal
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(
                                text = "快点击下方【新增订阅路线】去巡找货源吧",
                                color = CargoColors.COLOR_FF4B4A4E,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Normal
                            )
                        }
                    }
                } else {
                    // listState is shared with the caller, so this list's scroll position is read
                    // and kept through that object.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Rows are addressed by index into subscribedRoutes. The key selector
                        // passed is each route's id; where those ids become keys, they must be
                        // unique, because LazyColumn rejects duplicate keys. The content-type
                        // selector returns null for every route.
                        items(
                            subscribedRoutes.size,
                            subscribedRoutesItemKey({ it.id }, subscribedRoutes),
                            subscribedRoutesContentType({ null }, subscribedRoutes)
                        ) { index ->
                            SubscribedRoutesItemContent(
                                subscribedRoutes,
                                viewModel,
                                navController,
                                index
                            )
                        }
                    }
                }
            }
        }

        // The add button shows only while there are fewer than 10 routes: with 9 it appears, and
        // with 10 it is removed. New subscriptions made from this screen therefore stop at ten.
        if (subscribedRoutes.size < 10) {
            // The view-model call runs before navigate, so whatever loadSubscribedRouteToTmp
            // prepares for "tmpId" is in place when the add screen opens.
            AddSubscribedRoute(
                onClick = {
                    viewModel.loadSubscribedRouteToTmp("tmpId")
                    navController.navigate("goods_subscription_add")
                }
            )
        }
    }
}

@Composable
fun AddSubscribedRoute(onClick: () -> Unit) {
    // The whole bar is the tap target. indication = null removes the ripple, and the 34 dp bottom
    // padding keeps the bar clear of the lower edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 34.dp)
            .height(46.dp)
            .background(
                color = CargoColors.COLOR_FF23B6B0,
                shape = RoundedCornerShape(46.dp)
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.mipmap.ic_add),
            contentDescription = "新增订阅",
            modifier = Modifier.size(18.dp)
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = "新增订阅路线",
            color = Color.White,
            fontSize = 16.sp
        )
    }
}

/**
 * onClick is passed to the tag content and onDetailClick to the "更多" link, and both default to
 * doing nothing. The card itself has no click modifier.
 */
@Composable
fun SubscribedRouteCard(
    route: SubscribedRoute,
    onClick: () -> Unit = {},
    onDetailClick: () -> Unit = {}
) {
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A city value of "全省" means the whole province, so the province name is shown in
                // its place: fromCity "全省" with fromProvince "P" displays P.
                Text(
                    text = if (route.fromCity=="全省") route.fromProvince else route.fromCity,
                    color = CargoColors.COLOR_FF000401,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.width(10.dp))

                Image(
                    painter = painterResource(id = R.mipmap.ic_cargo_item_to),
                    contentDescription = "到",
                    modifier = Modifier.size(30.dp)
                )

                Spacer(modifier = Modifier.width(10.dp))

                // The destination follows the same "全省" rule as the origin, using toCity and
                // toProvince.
                Text(
                    text = if (route.toCity=="全省") route.toProvince else route.toCity,
                    color = CargoColors.COLOR_FF000401,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Tags are collected in a fixed group order: usage types, car lengths, car models,
            // price, then notification types. Within each group, the order comes from the
            // CargoConst list, not from the route's string, and stored values missing from that
            // list produce no tag.
            val tags = mutableListOf<String>()
            // The isNotEmpty guard is needed because splitting an empty string gives one empty
            // element. toSet then collapses repeats, so "a,a" yields at most one tag.
            if (route.cargoTypes.isNotEmpty()) {
                val vehicleUsageTypes = route.cargoTypes.split(",").toSet()
                tags.addAll(
                    CargoConst.VEHICLE_USAGE_TYPES
                        .filter { it != "不限" && it != "" && vehicleUsageTypes.contains(it) }
                )
            }
            // Stored lengths are compared against options with "米" removed. If an option "4.2米"
            // exists, it is compared as "4.2", so route.carLens "4.2,6.8" matches it and the tag
            // shows "4.2米" with the suffix.
            if (route.carLens.isNotEmpty()) {
                val carLenOptions = route.carLens.split(",").toSet()
                tags.addAll(
                    CargoConst.CAR_LENGTH_OPTIONS
                        .filter { it != "不限" && it != "" && carLenOptions.contains(it.replace("米", "")) }
                )
            }
            if (route.carModels.isNotEmpty()) {
                val carModels = route.carModels.split(",").toSet()
                tags.addAll(
                    CargoConst.CAR_MODELS
                        .filter { it != "不限" && it != "" && carModels.contains(it) }
                )
            }

            // At most one price tag is added: "单价" uses price_per_km and "总价" uses goodsPrice,
            // while any other goodsPriceType adds none. The value is inserted as it is, so a
            // price_per_km of 3.5 reads 单价>=￥3.5.
            if (route.goodsPriceType == "单价" ) {
                tags.add("单价>=￥${route.price_per_km}")
            }
            else if (route.goodsPriceType == "总价" ) {
                tags.add("总价>=￥${route.goodsPrice}")
            }

            if (route.notificationTypes.isNotEmpty()) {
                val notificationTypes = route.notificationTypes.split(",").toSet()
                tags.addAll(
                    CargoConst.NOTIFICATION_TYPES
                        .filter { it != "不限" && it != "" && notificationTypes.contains(it) }
                )
            }

            // FlowRow wraps tags onto new lines once they exceed the card width, with 8 dp gaps
            // horizontally and vertically.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The collected tags and onClick go to SubscribedRouteCardTagsContent, and
                // whatever it emits is placed inside this FlowRow.
                SubscribedRouteCardTagsContent(tags, onClick)
            }

            Spacer(modifier = Modifier.height(12.dp))
            // A 1 dp tall Spacer with a background acts as the divider between the tags and the
            // results section.
            Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(CargoColors.COLOR_FFF4F4F4))
            Spacer(modifier = Modifier.height(12.dp))

            // An empty subscribedList shows the searching notice, so a route with no matches yet
            // looks the same as one still being searched.
            if (route.subscribedList.isEmpty()) {
                // 巡查订阅路线loading部分
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.mipmap.ic_subscription_checking),
                        contentDescription = "巡查中",
                        modifier = Modifier.size(20.dp)
                    )
                    Text(
                        text = "找巡符合条件的订阅路线中，请稍后...",
                        color = CargoColors.COLOR_FF959595,
                        fontSize = 14.sp
                    )
                }
            } else {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Three spans give only the count a different colour. For example, 5 matches
                    // read 已巡到5条订阅路线 with the 5 in the accent colour.
                    Text(
                        text = buildAnnotatedString {
                            withStyle(style = SpanStyle(color = CargoColors.COLOR_FF1A1C1B)) {
                                append("已巡到")
                            }
                            withStyle(style = SpanStyle(color = CargoColors.COLOR_FF23B6B0)) {
                                append(route.subscribedList.size.toString())
                            }
                            withStyle(style = SpanStyle(color = CargoColors.COLOR_FF1A1C1B)) {
                                append("条订阅路线")
                            }
                        },
                        fontSize = 14.sp
                    )

                    // Only this "更多" group triggers onDetailClick, again without a ripple.
                    Row(
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDetailClick
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "更多",
                            color = CargoColors.COLOR_FF23B6B0,
                            fontSize = 12.sp
                        )

                        Image(
                            painter = painterResource(id = R.mipmap.ic_arrow_left),
                            contentDescription = "更多",
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // At most two matches are previewed, and take(2) returns fewer when the list is
                // shorter. The full count appears only in the text above.
                route.subscribedList.take(2).forEach { item ->
                    CargoItemPreview(item)
                }
            }
        }
    }
}

/**
 * Pill-shaped label 24 dp tall, as wide as its text plus 10 dp on each side. The caller's modifier
 * is applied before the height, background and padding.
 */
@Composable
fun TagItem(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(24.dp)
            .background(
                color = CargoColors.COLOR_FFE4FFFD,
                shape = RoundedCornerShape(24.dp)
            )
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = CargoColors.COLOR_FF23B6B0,
            fontSize = 12.sp
        )
    }
}

/**
 * Compact row for one cargo item, with the route and price on top and the distance, per-kilometre
 * price and publish time below.
 */
@Composable
fun CargoItemPreview(item: CargoItem, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = CargoColors.COLOR_FFF7FAFA,
                shape = RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.height(64.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = item.fromCity,
                        color = CargoColors.COLOR_FF323232,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    Spacer(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .width(16.dp)
                            .height(1.dp)
                            .background(CargoColors.COLOR_FFE1E6E6)
                    )

                    Text(
                        text = item.toCity,
                        color = CargoColors.COLOR_FF323232,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // An empty price string falls back to "价格面议" instead of showing a bare ¥ sign.
                Text(
                    text = if (item.price.isNotEmpty()) "¥${item.price}" else "价格面议",
                    color = CargoColors.COLOR_FF323232,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The distance is printed whatever its value, so the 公里 unit is always
                    // appended.
                    Text(
                        text = "${item.distance}公里",
                        color = CargoColors.COLOR_FF959595,
                        fontSize = 12.sp
                    )
                    // pricePerKm is nullable, and the per-kilometre text appears only when it is
                    // non-null and non-empty, so both null and "" hide it.
                    item.pricePerKm?.let { 
                        if (it.isNotEmpty()) {
                            Text(
                                text = "¥${it}/公里",
                                color = CargoColors.COLOR_FF959595,
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // The publish time is shown as the string getTimeAgo returns for item.publishTime.
                Text(
                    text = getTimeAgo(item.publishTime),
                    color = CargoColors.COLOR_FFB2B2B5,
                    fontSize = 12.sp
                )
            }
        }
    }
}
