/*
 * Renders a bottom-aligned "ask for floor price" form dialog for one vehicle and submits the name,
 * phone and city it collects. TruckAskPriceDialog owns all form state: it restores name and phone
 * from SharedPreferences, fills a blank phone from the signed-in account, and tries once to
 * prefill the city from the device location. It then hands that state to
 * TruckAskPriceDialogContent, whose rows write every edit back through filterName and filterPhone
 * and into the same preferences. The submit button calls submit, which validates the fields in a
 * fixed order and then calls the repository in a coroutine, closing the dialog only on a non-null
 * result.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.main.permissions.LocationPermissionUtils
import com.GarvoZa.xunhuoapp.page.home.HomeScreen.CityPickerBottomSheet
import com.GarvoZa.xunhuoapp.page.home.HomeScreen.CityRegionData
import com.GarvoZa.xunhuoapp.page.home.HomeScreen.CitySearchResult
import com.GarvoZa.xunhuoapp.page.home.HomeScreen.CitySelection
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws a thin horizontal rule; padding comes before height and background, so the coloured strip
 * is inset by horizontalPadding on both sides rather than spanning the full width.
 */
@Composable
private fun AskPriceDivider(horizontalPadding: Dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .height(AskPriceDividerThickness)
            .background(AskPriceDividerColor)
    )
}

/**
 * A required text-input row with a right-aligned field. It only passes edits upward; the caller
 * decides what is actually stored.
 */
@Composable
private fun AskPriceNameRow(
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    enabled: Boolean,
    rowHeight: Dp = 56.dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("*", color = Color(0xFFF26536), fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(modifier = Modifier.width(4.dp))
        Text("姓名", color = Color(0xFF141E33), fontSize = 14.sp, lineHeight = 20.sp)

        Spacer(modifier = Modifier.weight(1f))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any edit whose raw text is longer than 10 characters is dropped whole, not
            // truncated. A 12-character paste is ignored and the field keeps its old value.
            // Shorter text is still passed through the caller's filterName.
            BasicTextField(
                value = value,
                onValueChange = {
                    if (enabled && it.length <= 10) {
                        onValueChange(it)
                    }
                },
                modifier = Modifier.widthIn(min = 120.dp, max = 220.dp),
                enabled = enabled,
                textStyle = TextStyle(
                    color = Color(0xFF141E33),
                    fontSize = 16.sp,
                    textAlign = TextAlign.End
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text
                ),
                singleLine = true,
                cursorBrush = SolidColor(CommonTheme.baseColor),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The hint and the real field share one Box, so the hint sits under the
                        // cursor while the value is blank and disappears on the first non-blank
                        // character.
                        if (value.isBlank()) {
                            Text(
                                text = "请输入姓名",
                                modifier = Modifier.fillMaxWidth(),
                                color = Color(0xFFBFBFBF),
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                textAlign = TextAlign.End
                            )
                        }
                        innerTextField()
                    }
                }
            )

            // The clear button appears only for non-blank text. It stays visible but does nothing
            // while enabled is false, during submission.
            if (value.isNotBlank()) {
                Spacer(modifier = Modifier.width(6.dp))
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(enabled = enabled, onClick = onClear),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close_input),
                        contentDescription = "clear",
                        tint = Color(0xFFD4D8DF),
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}

/**
 * Same layout as the name row, but with a numeric keyboard and no length check of its own.
 */
@Composable
private fun AskPricePhoneRow(
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    enabled: Boolean,
    rowHeight: Dp = 56.dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("*", color = Color(0xFFF26536), fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(modifier = Modifier.width(4.dp))
        Text("手机号", color = Color(0xFF141E33), fontSize = 14.sp, lineHeight = 20.sp)

        Spacer(modifier = Modifier.weight(1f))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Length and character limits come only from the caller's filterPhone, which keeps the
            // first 11 digits.
            BasicTextField(
                value = value,
                onValueChange = {
                    if (enabled) onValueChange(it)
                },
                modifier = Modifier.widthIn(min = 120.dp, max = 220.dp),
                enabled = enabled,
                textStyle = TextStyle(
                    color = Color(0xFF141E33),
                    fontSize = 16.sp,
                    textAlign = TextAlign.End
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                singleLine = true,
                cursorBrush = SolidColor(CommonTheme.baseColor),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        if (value.isBlank()) {
                            Text(
                                text = "请输入手机号",
                                modifier = Modifier.fillMaxWidth(),
                                color = Color(0xFFBFBFBF),
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                textAlign = TextAlign.End
                            )
                        }
                        innerTextField()
                    }
                }
            )

            if (value.isNotBlank()) {
                Spacer(modifier = Modifier.width(6.dp))
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(enabled = enabled, onClick = onClear),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close_input),
                        contentDescription = "clear",
                        tint = Color(0xFFD4D8DF),
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}

/**
 * A tappable row showing either the chosen value or a grey placeholder, followed by a right arrow.
 * The whole row, padding included, is the click target.
 */
@Composable
private fun AskPriceSelectRow(
    label: String,
    required: Boolean,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    rowHeight: Dp = 56.dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Non-required rows drop both the asterisk and its 4dp gap, so their label starts flush
        // with the padding.
        if (required) {
            Text("*", color = Color(0xFFF26536), fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(modifier = Modifier.width(4.dp))
        }
        Text(label, color = Color(0xFF141E33), fontSize = 14.sp, lineHeight = 20.sp)

        Spacer(modifier = Modifier.weight(1f))
        // Long values are cut to one line with an ellipsis so the arrow icon stays in place.
        Text(
            text = if (value.isBlank()) placeholder else value,
            color = if (value.isBlank()) Color(0xFFBFBFBF) else Color(0xFF141E33),
            fontSize = 14.sp,
            lineHeight = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Icon(
            painter = painterResource(R.drawable.ic_car_tru_right),
            contentDescription = "arrow",
            modifier = Modifier
                .width(10.dp)
                .height(20.dp),
            tint = Color.Unspecified
        )
    }
}
/**
 * Entry point for the dialog. State is created with remember here rather than in the content
 * composable, so it survives recompositions of the dialog body and is shared with the city effect
 * and submit.
 */
@Composable
fun TruckAskPriceDialog(
    detail: TradeCarQueryPriceVO,
    nav: NavController,
    onDismiss: () -> Unit,
    title: String = "询底价"
    ) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val authViewModel: AuthViewModel = viewModel()
    val userInfo by authViewModel.userInfo.collectAsState()
    // Empty when there is no user or no mobile, which makes the autofill effect below return
    // early.
    val mobileFromUser = userInfo?.mobile?.trim().orEmpty()

    // 输入缓存
    val prefs = remember {
        // Opened once per composition. The same instance is passed down so every keystroke
        // persists to the same file.
        context.getSharedPreferences(ASK_PRICE_PREFS, Context.MODE_PRIVATE)
    }

    // 表单状态
    val nameState = remember {
        // Restores the last-typed name, with null mapped to an empty string, so a reopened dialog
        // shows earlier input.
        mutableStateOf(prefs.getString(KEY_ASK_PRICE_NAME, "").orEmpty())
    }
    val phoneState = remember {
        mutableStateOf(prefs.getString(KEY_ASK_PRICE_PHONE, "").orEmpty())
    }

    // 用户未输入手机号时，用账号手机号自动回填
    LaunchedEffect(mobileFromUser) {
        // Keyed on the account mobile, so this re-runs when user info arrives later. It never
        // overwrites a phone the user already has.
        if (phoneState.value.isNotBlank()) return@LaunchedEffect
        if (mobileFromUser.isBlank()) return@LaunchedEffect
        // The account value is normalised exactly like typed input. For example, "138 0013 8000"
        // becomes "13800138000"; if no digits remain, nothing is written.
        val digits = filterPhone(mobileFromUser)
        if (digits.isNotBlank()) {
            phoneState.value = digits
            prefs.edit().putString(KEY_ASK_PRICE_PHONE, digits).apply()
        }
    }

    // Two forms of the chosen city are kept. The display value is the full province+city+district
    // text, which is shown and submitted; the trace value is the short name handed to the picker
    // as its current city.
    val cityDisplayState = remember { mutableStateOf("") }
    val cityTraceState = remember { mutableStateOf("") }
    val agreeState = remember { mutableStateOf(true) }       // 协议：默认勾选
    // 城市选择面板是否展开
    val showCitySheet = remember { mutableStateOf(false) }
    // True while a request is in flight; it disables inputs and the submit button and blocks
    // re-entry in submit.
    val submittingState = remember { mutableStateOf(false) }
    val initializedCityFromLocation = remember { mutableStateOf(false) }

    // 城市为空时，仅首次按定位城市初始化
    LaunchedEffect(Unit) {
        // The flag is set before the permission check, so a missing permission or a failed lookup
        // is not retried while this dialog stays composed.
        if (initializedCityFromLocation.value) return@LaunchedEffect
        if (cityDisplayState.value.isNotBlank() || cityTraceState.value.isNotBlank()) return@LaunchedEffect

        initializedCityFromLocation.value = true
        if (!LocationPermissionUtils.hasLocationPermission(context)) return@LaunchedEffect
        // Region data must be loaded before searchItems is read by buildSelectionFromLocationName.
        CityRegionData.initFromAssets(context)
        val locationCityName = getCurrentCityName(context)?.trim().orEmpty()
        if (locationCityName.isBlank()) return@LaunchedEffect

        // If the location name matches no region entry, the city stays blank and the user must
        // pick one manually.
        val selection = buildSelectionFromLocationName(locationCityName, CityRegionData.searchItems) ?: return@LaunchedEffect
        cityDisplayState.value = selection.displayFull
        cityTraceState.value = selection.displaySimple
    }

    val density = LocalDensity.current
    // The keyboard height in dp. The content uses it as bottom padding so the sheet rides above
    // the soft keyboard; this works because the dialog is created with decorFitsSystemWindows =
    // false.
    val imeBottomDp = with(density) { WindowInsets.ime.getBottom(this).toDp() }

    // 城市面板展开时先收起面板，否则关闭弹窗
    val dismissOrCloseCitySheet = {
        if (showCitySheet.value) {
            showCitySheet.value = false
        } else {
            onDismiss()
        }
    }

    // usePlatformDefaultWidth = false lets the content fill the screen width. Back presses and
    // outside taps go through dismissOrCloseCitySheet.
    Dialog(
        onDismissRequest = dismissOrCloseCitySheet,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The plain onDismiss is passed here, so the scrim tap, the close text and a successful
        // submit close the whole dialog even while the city sheet is open.
        TruckAskPriceDialogContent(
            onDismiss = onDismiss,
            imeBottomDp = imeBottomDp,
            submittingState = submittingState,
            title = title,
            showCitySheet = showCitySheet,
            vo = detail,
            context = context,
            scope = scope,
            prefs = prefs,
            nameState = nameState,
            phoneState = phoneState,
            cityDisplayState = cityDisplayState,
            agreeState = agreeState,
            controller = nav,
            cityTraceState = cityTraceState
        )

    }
}

/**
 * Formats a price: null becomes "/", whole numbers lose the decimal point (12.0 gives "12"), and
 * other values get two decimals (8.5 gives "8.50") using the default locale's separator.
 */
private fun formatPrice(value: Double?): String {
    if (value == null) return "/"
    // 尽量去掉 .0
    return if (value % 1.0 == 0.0) {
        value.toInt().toString()
    } else {
        String.format("%.2f", value)
    }
}

/**
 * Keeps only digit characters, in order, and cuts to 11. For example, "+86-138..." keeps its
 * leading "86" as digits, so callers should not expect a country code to be stripped.
 */
internal fun filterPhone(input: String): String {
    return input.filter { it.isDigit() }.take(11)
}

/**
 * Keeps spaces, letters and CJK ideographs, up to 20 characters, so digits and punctuation are
 * silently removed from names.
 */
internal fun filterName(input: String): String {
    return input
        .filter { it == ' ' || it.isLetter() || it.isChinese() }
        .take(20)
}

/**
 * Tests membership in the CJK Unified Ideographs block, U+4E00 through U+9FFF.
 */
private fun Char.isChinese(): Boolean {
    val code = this.code
    return code in 0x4E00..0x9FFF
}


/**
 * The preferences file and keys shared by the dialog and its content. Only name and phone are
 * cached; city and agreement reset on each open.
 */
private const val ASK_PRICE_PREFS = "ask_price_form_cache"
private const val KEY_ASK_PRICE_NAME = "key_ask_price_name"
private const val KEY_ASK_PRICE_PHONE = "key_ask_price_phone"

/**
 * Colour and thickness used by every AskPriceDivider.
 */
private val AskPriceDividerColor = Color(0xFFF5F6FA)
private val AskPriceDividerThickness = 0.6.dp

/**
 * Maps a location-reported place name to a picker selection, or returns null for a blank name or
 * no match.
 */
private fun buildSelectionFromLocationName(
    locationCityName: String,
    searchItems: List<CitySearchResult>
): CitySelection? {
    val name = locationCityName.trim()
    if (name.isEmpty()) return null

    // Matching is exact string equality. District names win over city names, which win over
    // province names, and within each level the first entry in list order is taken.
    val match = searchItems.firstOrNull { it.districtName == name }
        ?: searchItems.firstOrNull { it.cityName == name }
        ?: searchItems.firstOrNull { it.provinceName == name }
        ?: return null

    // Placeholder values such as "全部" and "市辖区" are treated as absent so they never show up in the
    // displayed text.
    val province = match.provinceName.takeIf { it.isNotBlank() && it != "全部" }.orEmpty()
    val city = match.cityName?.takeIf { it.isNotBlank() && it != "全部" && it != "市辖区" }.orEmpty()
    val district = match.districtName.takeIf { it.isNotBlank() && it != "全部" }.orEmpty()
    // The short label is the most specific surviving level, falling back to the raw location name
    // if all three are blank.
    val display = when {
        district.isNotBlank() -> district
        city.isNotBlank() -> city
        province.isNotBlank() -> province
        else -> name
    }
    // Levels are joined with no separator. A province P, city C and blank district give "PC" for
    // the full text and "C" for the short text.
    val full = listOf(province, city, district).filter { it.isNotBlank() }.joinToString("")

    return CitySelection(
        provinceName = province,
        cityName = city,
        districtName = district,
        code = match.code,
        displaySimple = display,
        displayFull = full.ifBlank { display }
    )
}

/**
 * Shows a short toast through the given context.
 */
private fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

// 提交逻辑
internal fun submit(
    vo: TradeCarQueryPriceVO,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    context: Context,
    name: MutableState<String>,
    phone: MutableState<String>,
    cityText: MutableState<String>,
    agree: MutableState<Boolean>,
    onSuccessClose: () -> Unit
) {
    // Ignores taps while a previous request is still running, which prevents double submission.
    if (submitting.value) return
    // A vehicle without an id cannot be submitted; the toast is shown before any field check.
    val id = vo.id ?: run {
        context.toast("车辆信息异常")
        return
    }
    // Checks run in a fixed order (name, phone length, city, agreement), and only the first
    // failing one is reported.
    val n = name.value.trim()
    val p = phone.value.trim()
    val city = cityText.value.trim()

    if (n.isBlank()) {
        context.toast("请输入姓名")
        return
    }
    // Only the length is checked here; digit-only content relies on filterPhone having already
    // been applied to edits.
    if (p.length != 11) {
        context.toast("请输入11位手机号")
        return
    }
    if (city.isBlank()) {
        context.toast("请选择城市")
        return
    }
    if (!agree.value) {
        context.toast("请先同意《个人信息保护声明》")
        return
    }

    // Set before launching so a second tap in the same frame is already rejected by the guard
    // above.
    submitting.value = true
    // Runs in the dialog's remembered scope, so the request is cancelled if the dialog leaves
    // composition.
    scope.launch {
        val ok = HomeRepository.saveConsultPrice(
            id,
            n,
            p,
            city,
            null
        )
        // Reset before the result check, so after a failure the form is editable again for a
        // retry.
        submitting.value = false
        // Any non-null result counts as success; the form cache is kept, so the next dialog starts
        // with the same name and phone.
        if (ok != null) {
            context.toast("提交成功")
            onSuccessClose.invoke()
        } else {
            context.toast("提交失败，请稍后重试")
        }
    }
}

/** 询底价弹层：车辆、姓名、手机号、所在城市、协议勾选、提交；城市由选城面板填入。 */
@Composable
private fun TruckAskPriceDialogContent(
    onDismiss: () -> Unit,
    imeBottomDp: Dp,
    submittingState: MutableState<Boolean>,
    title: String,
    showCitySheet: MutableState<Boolean>,
    vo: TradeCarQueryPriceVO,
    context: Context,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    cityDisplayState: MutableState<String>,
    agreeState: MutableState<Boolean>,
    controller: NavController,
    cityTraceState: MutableState<String>,
) {
    // Every input and the submit button read this one flag, so the whole form locks while
    // submitting.
    val enabled = !submittingState.value
    val noRipple = remember { MutableInteractionSource() }
    // The dimmed backdrop dismisses on tap without a ripple, and the sheet is aligned to the
    // bottom.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).clickable(noRipple, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Bottom padding is applied before clip and background, so the white sheet itself moves up
        // above the keyboard. The empty click handler consumes taps so they do not reach the
        // backdrop and close the dialog.
        Column(
            Modifier.fillMaxWidth().padding(bottom = imeBottomDp)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Color.White)
                .clickable(remember { MutableInteractionSource() }, null) {}
        ) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = Color(0xFF141E33), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("关闭", Modifier.clickable(onClick = onDismiss), color = Color(0xFF84899F), fontSize = 14.sp)
            }
            // The vehicle summary line. A platform "X" with prices 8.5 and 12 renders as "X
            // 8.50-12万", and a missing price shows as "/".
            Text(
                "${vo.platform.orEmpty()}  ${formatPrice(vo.minPrice)}-${formatPrice(vo.maxPrice)}万",
                Modifier.padding(horizontal = 16.dp), color = Color(0xFF141E33), fontSize = 14.sp,
            )
            // Each accepted edit is filtered, stored in state, and then written to preferences, so
            // the cache always holds the filtered value. Clearing also clears the cached value.
            AskPriceNameRow(nameState.value, {
                nameState.value = filterName(it)
                prefs.edit().putString(KEY_ASK_PRICE_NAME, nameState.value).apply()
            }, { nameState.value = ""; prefs.edit().putString(KEY_ASK_PRICE_NAME, "").apply() }, enabled)
            AskPriceDivider(16.dp)
            AskPricePhoneRow(phoneState.value, {
                phoneState.value = filterPhone(it)
                prefs.edit().putString(KEY_ASK_PRICE_PHONE, phoneState.value).apply()
            }, { phoneState.value = ""; prefs.edit().putString(KEY_ASK_PRICE_PHONE, "").apply() }, enabled)
            AskPriceDivider(16.dp)
            // Opening the picker only flips the flag; the city values change when a selection
            // comes back.
            AskPriceSelectRow("所在城市", true, cityDisplayState.value, "请选择城市", { showCitySheet.value = true })
            AskPriceDivider(16.dp)
            // The agreement starts checked. Tapping the icon toggles it, and tapping the link
            // navigates away without changing it.
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painterResource(if (agreeState.value) R.drawable.ic_checked_small else R.drawable.ic_unchecked_small),
                    contentDescription = if (agreeState.value) "已同意" else "未同意",
                    modifier = Modifier.size(16.dp).clickable { agreeState.value = !agreeState.value }, tint = Color.Unspecified,
                )
                Text("我已阅读并同意", Modifier.padding(start = 6.dp), color = Color(0xFF84899F), fontSize = 12.sp)
                Text("《个人信息保护声明》", Modifier.clickable { controller.navigate("protocol/3") }, color = Color(0xFF23B6B0), fontSize = 12.sp)
            }
            // The button is disabled while submitting and its label switches to the in-progress
            // text. On success, submit calls onDismiss.
            Box(
                Modifier.padding(16.dp).fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp)).background(Color(0xFF23B6B0))
                    .clickable(enabled = enabled) {
                        submit(vo, scope, submittingState, context, nameState, phoneState, cityDisplayState, agreeState, onDismiss)
                    },
                contentAlignment = Alignment.Center,
            ) { Text(if (enabled) "提交" else "提交中…", color = Color.White, fontSize = 16.sp) }
        }
        // Drawn after the form inside the same Box, so it layers above it. The short name is
        // passed as the current city, and a selection updates both city states and closes the
        // sheet. onCitySelected is a no-op.
        CityPickerBottomSheet(
            visible = showCitySheet.value,
            currentCity = cityTraceState.value,
            onCitySelected = {},
            onDismiss = { showCitySheet.value = false },
            onCitySelection = { sel ->
                cityDisplayState.value = sel.displayFull
                cityTraceState.value = sel.displaySimple
                showCitySheet.value = false
            },
        )
    }
}
