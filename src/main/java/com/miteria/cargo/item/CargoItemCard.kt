/*
 * Renders one cargo listing as a clickable white card with Jetpack Compose. The card stacks an
 * optional sharing-type badge, a from-to city row with a price, a grey box with distance,
 * per-kilometre price and goods, and a footer with platform, publish time and a grab button.
 * CargoItemCard reads a CargoItem and passes parts of it to GoodsInfo, PlatformIcon and
 * GrabOrderButton. PlatformIcon draws and also reports whether it drew, so the card uses its
 * return value to decide whether to show the platform name. GrabOrderButton passes the item's
 * miniShare text to shareToWechat, but only when that text is not blank.
 */
package com.miteria.cargo.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.extensions.containsAny
import com.miteria.cargo.extensions.getTimeAgo
import com.miteria.cargo.extensions.shareToWechat
import com.miteria.cargo.extensions.showSystemToast
import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.ui.PriceTextCombo

/**
 * 货源卡片组件
 * 显示货源信息，包括起点、终点、车型、平台等信息
 */
@Composable
fun CargoItemCard(
    cargo: CargoItem,
    onClick: () -> Unit = {}
) {
    // The source is remembered so the same instance survives recomposition; with indication set to
    // null below, tapping the card shows no ripple or press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // Card lays its content out as a column, so the optional badge image ends up above the padded
    // content column rather than overlapping it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { onClick() },
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // The badge appears only when containsAny matches one of the two values. Only an exact
        // "整车" gets the full-truck image; any other matching value, such as "拼车" or a longer
        // string that merely contains "整车", gets the other image.
        if (cargo.sharingType.containsAny("整车", "拼车")) {
            Image(
                painter = painterResource(
                    id = if (cargo.sharingType == "整车") R.mipmap.ic_goods_car_full else R.mipmap.ic_goods_car_less
                ),
                contentDescription = "商品卡车类型",
                modifier = Modifier
                    .height(20.dp)
            )
        }
        // The 16dp padding applies only to this column, so the badge above it stays flush with the
        // card's top-left corner.
        Column(
            modifier = Modifier
                .padding(16.dp)
        ) {
            // 第一行：地址和价格信息
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 地址标识
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 起点城市
                    Text(
                        text = cargo.fromCity,
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Equal 10dp gaps on both sides of the arrow. The cities are single-line with
                    // ellipsis, so long names are cut short instead of pushing the price out of
                    // the row.
                    Spacer(modifier = Modifier.width(10.dp))
                    // 箭头
                    Image(
                        painter = painterResource(id = R.mipmap.ic_cargo_item_to),
                        contentDescription = "到",
                        modifier = Modifier.size(30.dp)
                    )
                    
                    Spacer(modifier = Modifier.width(10.dp))
                    
                    // 终点城市
                    Text(
                        text = cargo.toCity,
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // A blank price gets no currency sign and shows "电议" instead. For example, price
                // "3500" gives "¥" and "3500", while price "  " gives "" and "电议".
                val priceText = if (cargo.price.isNotBlank()) "¥" else ""
                PriceTextCombo(priceText, cargo.price.ifBlank { "电议" }, 12.sp, 22.sp)
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Second row: a separate composable draws the distance, per-kilometre price and goods
            // box.
            GoodsInfo(cargo)
            
            Spacer(modifier = Modifier.height(12.dp))
            
            // 第三行：平台信息和抢单按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左侧：平台图标 + 发布时间
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 平台图标和名称
                    if (PlatformIcon(cargo.platform)) {
                        // The spacers and platform name appear only when PlatformIcon has drawn an
                        // icon, so an unrecognised platform shows only the publish time.
                        Spacer(modifier = Modifier.width(5.dp))
                        // 平台名称
                        Text(
                            text = cargo.platform.ifBlank { "未知平台" },
                            color = CargoColors.COLOR_FF1A1C1B,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                    }
                    // 发布时间
                    Text(
                        text = "(${getTimeAgo(cargo.publishTime)}发布)",
                        color = CargoColors.COLOR_FFB2B2B5,
                        fontSize = 12.sp
                    )
                }
                // 抢单按钮
                GrabOrderButton(cargo.platform, cargo.miniShare)
            }
        }
    }
}

/**
 * 货物信息布局
 */
@Composable
fun GoodsInfo(cargo: CargoItem) {
    // The background is applied before the padding, so the rounded grey fill covers the 8dp inner
    // padding too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                CargoColors.COLOR_FFF7FAFA,
                RoundedCornerShape(4.dp)
            )
            .padding(8.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 车辆图标
            Image(
                painter = painterResource(id = R.mipmap.ic_cargo_item_car_logo),
                contentDescription = "公里icon",
                modifier = Modifier.size(16.dp)
            )
            // distance is inserted as-is with a "公里" suffix; no formatting or rounding is done
            // here.
            Text(
                text = "${cargo.distance}公里",
                color = CargoColors.COLOR_FF4B4A4E,
                fontSize = 12.sp
            )
            Text(
                text = " | ",
                color = CargoColors.COLOR_FFA8ACB1,
                fontSize = 12.sp
            )
            // A blank pricePerKm shows "价格面议"; otherwise, for example, "2.5" becomes "¥2.5/公里".
            Text(
                text = if (cargo.pricePerKm.isNotBlank()) "¥" + cargo.pricePerKm + "/公里" else "价格面议",
                color = CargoColors.COLOR_PRICE_PER_KM,
                fontSize = 12.sp
            )
        }
        // 货物信息
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 货物图标
            Image(
                painter = painterResource(id = R.mipmap.ic_cargo_item_goods),
                contentDescription = "商品",
                modifier = Modifier.size(16.dp)
            )
            // Goods text has no line limit, so long descriptions wrap and make the box taller.
            Text(
                text = cargo.goods,
                color = CargoColors.COLOR_FF4B4A4E,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Returns whether an icon was drawn, which lets the caller change its own layout based on the
 * result.
 */
@Composable
fun PlatformIcon(platform: String): Boolean {
    // Matching is by exact string. Two of the names share the default icon, and -1 marks "no icon"
    // for any other value, including blank.
    val icPlatform = when (platform) {
        "省省回头\u2ecb" -> R.mipmap.ic_platform_default
        "货拉拉" -> R.mipmap.ic_platform_hll
        "货车帮" -> R.mipmap.ic_platform_hcb
        "运满满" -> R.mipmap.ic_platform_ymm
        "快狗打车" -> R.mipmap.ic_platform_kg
        "福佑卡\u2ecb" -> R.mipmap.ic_platform_default
        else -> -1
    }
    // Nothing is emitted for an unknown platform, so the caller's row just skips the icon.
    if (icPlatform != -1) {
        Image(
            painter = painterResource(id = icPlatform),
            contentDescription = platform,
            modifier = Modifier.size(24.dp)
        )
    }
    return icPlatform != -1
}

/**
 * 抢单按钮组件
 */
@Composable
fun GrabOrderButton(platform: String, content: String) {
    // The button is always shown and clickable; enable only decides which branch runs on tap.
    val enable  = content.isNotBlank()
    val context = LocalContext.current
    // Remembered for the same reason as the card's source: stable across recompositions, with no
    // ripple because indication is null.
    val interactionSource = remember { MutableInteractionSource() }
    // Each known platform name maps to a pair of strings; any other name gives null and the
    // platform string itself.
    val (packageName, labelName) = when (platform) {
        "省省回头\u2ecb" -> "com.amh.shortdistancedriver" to "省省回头车"
        "货拉拉" -> "com.lalamove.huolala.driver" to "货拉拉"
        "货车帮" -> "com.wlqq" to "货车帮"
        "运满满" -> "com.xiwei.logistics" to "运满满"
        "快狗打车" -> "com.cxyw.suyun.ui" to "快狗打车"
        "福佑卡\u2ecb" -> "com.foryou.haoyun" to "福佑卡车"
        else -> null to platform
    }
    // clickable comes before background in the chain, so the whole 90x32dp box responds to taps
    // and the pill shape is drawn only as decoration.
    Box(
        modifier = Modifier
            .width(90.dp)
            .height(32.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // With non-blank content, a system toast first tells the user what to pick, and
                // then the content goes to shareToWechat with the current context.
                if (enable) {
                    showSystemToast("点击微信中任意联系人或文件传输助手，获取抢单链接")
                    shareToWechat(context, content)
                } else {
                    // Blank miniShare content shows this error toast instead of sharing.
                    showToast("平台参数异常")
                }
            }
            .background(
                CargoColors.COLOR_FF23B6B0,
                RoundedCornerShape(50)
            ),
        contentAlignment = Alignment.Center
    ) {
        // The label is fixed and does not depend on the platform or on whether sharing is enabled.
        Text(
            text = "去抢单",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * 获取重量单位显示文本
 */
private fun getWeightUnitDisplay(weightUnit: String): String {
    // Maps the three known unit codes to Chinese labels by exact match; any other value, including
    // an empty string, is returned unchanged.
    return when (weightUnit) {
        "ton" -> "吨"
        "kg" -> "公斤"
        "g" -> "克"
        else -> weightUnit
    }
}
