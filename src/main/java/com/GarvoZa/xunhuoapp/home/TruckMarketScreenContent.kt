/*
 * Builds one screen of a truck market listing: a padded column with an optional search bar over a
 * full-size box that holds a pull-to-refresh list and an overlay filter panel. The box reports its
 * own top edge in window pixels into rootTopInWindowDelegate, and the filter block's top edge
 * arrives through filterBlockTopInWindowDelegate. The difference between those two edges places
 * both the white rounded backdrop and the overlay panel. panelState drives two AnimatedVisibility
 * blocks in step, and activeFilterDelegate chooses which sheet opens. Taps either launch
 * coroutines on scope or navigate through nav, and the CarPriceUIState read here decides the
 * labels and highlight flags of the filter bar.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.animation.AnimatedVisibilityKt
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.ZIndexModifierKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.OnGloballyPositionedModifierKt
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.api.home.CategoryVO
import com.king.ultraswiperefresh.UltraSwipeRefreshKt
import com.king.ultraswiperefresh.UltraSwipeRefreshState
import kotlin.coroutines.Continuation
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composable body taking the host's inner padding, with every captured value held in public fields
 * so a caller can build it once and invoke it later. Several fields are mutable state holders
 * shared with the list content and the panel, so changes made there feed back into the next
 * composition of this body. topDp is used only as an argument to the fading overlay's content
 * lambda.
 */
class TruckMarketScreenContent(
    @JvmField val sourceType: Int,
    @JvmField val nav: NavController,
    @JvmField val rootTopInWindowDelegate: MutableFloatState,
    @JvmField val density: Density,
    @JvmField val refreshState: UltraSwipeRefreshState,
    @JvmField val vm: TruckMarketViewModel,
    @JvmField val scope: CoroutineScope,
    @JvmField val listState: LazyListState,
    @JvmField val panelState: MutableTransitionState<Boolean>,
    @JvmField val filterBlockTopInWindowDelegate: MutableFloatState,
    @JvmField val uiDelegate: State<CarPriceUIState>,
    @JvmField val brandText: String,
    @JvmField val filterBlockBottomInWindowDelegate: MutableFloatState,
    @JvmField val carTypeDefaultText: String,
    @JvmField val activeFilterDelegate: MutableState<FilterSheet?>,
    @JvmField val lastNonNullFilterDelegate: MutableState<FilterSheet>,
    @JvmField val topDp: Float
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * Decides whether to skip, then emits one Column node with a nested Box. If no padding change
     * is reported and the composer allows it, skipToGroupEnd reuses the previous output instead of
     * rebuilding the whole tree.
     */
    override fun invoke(inner: PaddingValues, composer: Composer, changed: Int) {

        // Starts from the caller's change mask; the mask is widened below when the caller did not
        // say whether the padding changed.
        var dirty = changed
        ComposerKt.sourceInformation(composer, "C201@8059L17398:TruckMarketScreen.kt#gntx87")
        // When the caller has given no change state for the padding, the composer compares it with
        // the last value: 4 marks it changed and 2 marks it unchanged.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(inner)) 4 else 2
        }
        // The body runs if the padding changed or if the composer is not allowed to skip;
        // otherwise control falls to skipToGroupEnd at the end.
        if ((dirty and 19) != 18 || !composer.skipping) {
            // Trace events are only recorded while a trace is active, and each start must be
            // matched by the traceEventEnd below.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    828839120,
                    dirty,
                    -1,
                    "com.GarvoZa.xunhuoapp.home.TruckMarketScreen.<anonymous>.<anonymous> (TruckMarketScreen.kt:201)"
                )
            }
            // The outer column fills the available space minus the host's inner padding, so no
            // child draws under the host's bars.
            val modifier = PaddingKt.padding(Modifier.fillMaxSize(), inner)
            // Local copies of the fields; the remembered lambdas below capture these locals, so a
            // callback keeps the values that were current when it was last rebuilt.
            val source =   sourceType
            val controller =   nav
            val rootTopState =   rootTopInWindowDelegate
            val screenDensity =   density
            val swipeState =   refreshState
            val model =   vm
            val coroutineScope =   scope
            val lazyListState =   listState
            val panelTransition =   panelState
            val filterTopState =   filterBlockTopInWindowDelegate
            val uiState =   uiDelegate
            val brand =   brandText
            val filterBottomState =   filterBlockBottomInWindowDelegate
            val carTypeDefault =   carTypeDefaultText
            val activeFilterState =   activeFilterDelegate
            val lastFilterState =   lastNonNullFilterDelegate
            val topOffset =   topDp
            // Every sourceInformationMarkerStart needs a matching sourceInformationMarkerEnd, and
            // every startReusableNode needs a matching endNode. The long runs of End calls further
            // down must stay in the same order as these starts.
            ComposerKt.sourceInformationMarkerStart(
                composer,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
            )
            // Top arrangement with start alignment stacks the search bar and the box from the
            // top-left corner.
            val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                Arrangement.Top,
                Alignment.Start,
                composer,
                0
            )
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            // The key hash, the composition locals and the materialized modifier are gathered
            // before the node exists, because the updater writes them into the node right after it
            // is created or reused.
            val currentCompositeKeyHash =
                ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0)
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materializeColumn = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            // Emitting a layout node needs the UI applier; any other applier is reported through
            // invalidApplier before a node is touched.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            // On the first composition a fresh layout node is created; on later passes the
            // existing node at this position is reused and only updated.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            // The updater sets the measure policy, the locals and the modifier on each pass. The
            // key hash goes through init_impl_2, so it is written when the node is first set up;
            // reconcile_impl runs a check on nodes that are being reactivated.
            val columnUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(
                columnUpdater,
                columnMeasurePolicy,
                ComposeUiNode.SetMeasurePolicy
            )
            Updater.set_impl_2(
                columnUpdater,
                currentCompositionLocalMap,
                ComposeUiNode.SetResolvedCompositionLocals
            )
            Updater.init_impl_2(
                columnUpdater,
                currentCompositeKeyHash.hashCode(),
                ComposeUiNode.SetCompositeKeyHash
            )
            Updater.reconcile_impl(
                columnUpdater,
                ComposeUiNode.ApplyOnDeactivatedNodeAssertion
            )
            Updater.set_impl_2(
                columnUpdater,
                materializeColumn,
                ComposeUiNode.SetModifier
            )
            // ColumnScopeInstance is the receiver for the column's children; it is assigned here
            // but not used further in this body.
            ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScopeInstance = ColumnScopeInstance
            ComposerKt.sourceInformationMarkerStart(
                composer,
                220578287,
                "C213@8493L111,210@8363L17080:TruckMarketScreen.kt#gntx87"
            )
            // A replace group wraps the optional search bar, so the slot table stays aligned
            // whether the branch runs or not.
            composer.startReplaceGroup(-547090998)
            ComposerKt.sourceInformation(
                composer,
                "207@8287L39,207@8250L77"
            )
            // The search bar is only shown when the screen is opened without a source type
            if (source == -1) {
                // The search callback is rebuilt only when the NavController instance changes,
                // which gives TruckMarketSearchBar a stable lambda across recompositions.
                composer.startReplaceGroup(-547088506)
                ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
                val changedInstance = composer.changedInstance(controller)
                var onSearchClick = composer.rememberedValue()
                if (changedInstance || onSearchClick === Composer.Empty) {
                    onSearchClick = {
                        controller.navigate("truck_search")
                    }
                    composer.updateRememberedValue(onSearchClick)
                }
                composer.endReplaceGroup()
                // Tapping the bar navigates to the "truck_search" route through the captured
                // controller.
                TruckMarketScreenKt.TruckMarketSearchBar(onSearchClick as Function0<Unit>, composer, 0)
            }
            composer.endReplaceGroup()
            // The box fills the rest of the column below the optional search bar and is the
            // stacking parent for the backdrop, the list and the overlay panel.
            val boxModifier = Modifier.fillMaxSize()
            composer.startReplaceGroup(-547081842)
            ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
            // This positioning callback is created once with no keys. It writes the box's window y
            // into the state object captured on the first composition, and that value is later
            // subtracted from the filter block's top to convert window pixels into box-local
            // pixels.
            var onRootPositioned = composer.rememberedValue()
            if (onRootPositioned === Composer.Empty) {
                onRootPositioned = { coordinates: LayoutCoordinates ->
                    setRootTopInWindow(rootTopState, coordinates.positionInWindow().y)
                }
                composer.updateRememberedValue(onRootPositioned)
            }
            composer.endReplaceGroup()
            // onGloballyPositioned fires after layout and again whenever the box moves in the
            // window, so rootTopInWindow follows scrolling of the parents or changes in the host's
            // insets.
            val modifierOnGloballyPositioned = OnGloballyPositionedModifierKt.onGloballyPositioned(boxModifier, onRootPositioned as Function1<LayoutCoordinates, Unit>)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                1042775818,
                "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo"
            )
            // A TopStart box with propagateMinConstraints set to false stacks its children at the
            // top-left, and later children draw above earlier ones unless zIndex says otherwise.
            val boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(
                Alignment.TopStart,
                false
            )
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            val currentCompositeKeyHash2 =
                ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0)
            val currentCompositionLocalMap2 = composer.currentCompositionLocalMap
            // The Box node follows the same emit sequence as the outer column, using the modifier
            // that carries the positioning callback.
            val materializeBox = ComposedModifierKt.materializeModifier(
                composer,
                modifierOnGloballyPositioned
            )
            val constructor2 = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor2)
            } else {
                composer.useNode()
            }
            val boxUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(
                boxUpdater,
                boxMeasurePolicy,
                ComposeUiNode.SetMeasurePolicy
            )
            Updater.set_impl_2(
                boxUpdater,
                currentCompositionLocalMap2,
                ComposeUiNode.SetResolvedCompositionLocals
            )
            Updater.init_impl_2(
                boxUpdater,
                currentCompositeKeyHash2.hashCode(),
                ComposeUiNode.SetCompositeKeyHash
            )
            Updater.reconcile_impl(
                boxUpdater,
                ComposeUiNode.ApplyOnDeactivatedNodeAssertion
            )
            Updater.set_impl_2(
                boxUpdater,
                materializeBox,
                ComposeUiNode.SetModifier
            )
            // BoxScopeInstance is the receiver for the box's children; it is assigned here but not
            // used in this body.
            ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            val boxScopeInstance = BoxScopeInstance
            ComposerKt.sourceInformationMarkerStart(
                composer,
                152740889,
                "C236@9605L20,237@9664L3,233@9447L120,257@10622L6658,231@9339L7941,380@17676L543,376@17402L817:TruckMarketScreen.kt#gntx87"
            )
            // Both window positions must be strictly positive before the backdrop is drawn. A
            // value of 0 or less counts as not yet measured, so on the first frame nothing is
            // drawn here until the callbacks have reported.
            val hasFilterBlockPosition = rootTopInWindow(rootTopState) > 0.0f && filterBlockTopInWindow(filterTopState) > 0.0f
            composer.startReplaceGroup(697650530)
            ComposerKt.sourceInformation(composer, "222@8962L333")
            // White rounded background starting at the filter block
            if (hasFilterBlockPosition) {
                // Converts the window-pixel gap into dp for padding. For example, a filter top of
                // 540 px, a root top of 200 px and a density of 2.5 give 340 px, or 136 dp. A
                // negative gap is clamped to 0, so the backdrop never starts above the box.
                val filterBlockOffset = with(screenDensity) {
                    (filterBlockTopInWindow(filterTopState) - rootTopInWindow(rootTopState)).coerceAtLeast(0.0f).toDp()
                }
                val backgroundModifier = Modifier.fillMaxSize().padding(top = filterBlockOffset)
                // The backdrop fills the box below that offset. Its top corners are rounded to 16
                // dp and clipped before the white fill, so the rounding shows against whatever
                // lies behind the box.
                BoxKt.Box(ClipKt.clip(backgroundModifier, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Color.White), composer, 0)
            }
            composer.endReplaceGroup()
            // The refresh container fills the whole box. It is emitted after the backdrop, so the
            // list draws over the white shape.
            val refreshModifier = Modifier.fillMaxSize()
            composer.startReplaceGroup(697677746)
            ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
            // The refresh callback is rebuilt only when the view model instance changes; pulling
            // down calls refreshList on that model.
            val modelChanged = composer.changedInstance(model)
            var onRefresh = composer.rememberedValue()
            if (modelChanged || onRefresh === Composer.Empty) {
                onRefresh = {
                    model.refreshList()
                }
                composer.updateRememberedValue(onRefresh)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(697679617)
            ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
            var onLoadMore = composer.rememberedValue()
            if (onLoadMore === Composer.Empty) {
                onLoadMore = {}
                composer.updateRememberedValue(onLoadMore)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(697672790)
            ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
            // The suspend callback is keyed on both the coroutine scope instance and the list
            // state, because it is built from exactly those two values.
            val swipeKeysChanged = composer.changedInstance(coroutineScope) or composer.changed(lazyListState)
            var swipeCallback = composer.rememberedValue()
            if (swipeKeysChanged || swipeCallback === Composer.Empty) {
                // The remembered suspend lambda is created with a null continuation. The refresh
                // component receives it as a plain two-argument function and supplies the
                // continuation itself when it calls it.
                swipeCallback = `TruckMarketScreenKt$TruckMarketScreen$7$2$1$3$3$1`(
                    coroutineScope,
                    lazyListState,
                    null
                )
                composer.updateRememberedValue(swipeCallback)
            }
            composer.endReplaceGroup()
            // The header and footer indicators come from shared singleton lambdas, so the same
            // instances are passed on every recomposition.
            val headerIndicator: Function3<UltraSwipeRefreshState, Composer, Int, Unit> =
                `ComposableSingletons$TruckMarketScreenKt`.INSTANCE.`getLambda_1$app_release`()
            val footerIndicator: Function3<UltraSwipeRefreshState, Composer, Int, Unit> =
                `ComposableSingletons$TruckMarketScreenKt`.INSTANCE.`getLambda_2$app_release`()
            // The list content is a remembered composable lambda keyed by a fixed integer. It
            // captures the list state, the UI state, the model, the brand label, the navigation,
            // the source type and the filter top and bottom states. Passing the states rather than
            // their values lets the list react to changes without this body being rebuilt.
            val listContent = ComposableLambdaKt.rememberComposableLambda(
                -394219177,
                true,
                `TruckMarketScreenKt$TruckMarketScreen$7$2$1$3$4`(
                    lazyListState,
                    uiState,
                    model,
                    brand,
                    coroutineScope,
                    controller,
                    source,
                    filterTopState,
                    filterBottomState,
                    carTypeDefault,
                    activeFilterState
                ),
                composer,
                54
            )
            // The remaining positional arguments, including flags, zero durations and the trailing
            // integer masks, are passed through as fixed values. Changing their order or count
            // changes what the refresh component receives.
            UltraSwipeRefreshKt.UltraSwipeRefresh(
                swipeState,
                onRefresh as Function0<Unit>,
                onLoadMore as Function0<Unit>,
                refreshModifier,
                null,
                null,
                true,
                false,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0L,
                false,
                0L,
                true,
                swipeCallback as Function2<Any?, Continuation<Unit>, Any?>,
                headerIndicator,
                footerIndicator,
                null,
                listContent as Function2<Composer, Int, Unit>,
                composer,
                14159232,
                907542528,
                48,
                1113904
            )
            // Keeps the last chosen sheet visible while the panel animates out
            val displayedFilter = activeFilter(activeFilterState) ?: lastNonNullFilter(lastFilterState)
            // A 260 ms linear fade driven by the same panelState as the sliding sheet below, so
            // both start and finish together. Its content is built from topOffset and the active
            // filter state.
            AnimatedVisibilityKt.AnimatedVisibility(
                panelTransition,
                null,
                fadeIn(tween(durationMillis = 260, easing = LinearEasing)),
                fadeOut(tween(durationMillis = 260, easing = LinearEasing)),
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    2087818020,
                    true,
                    `TruckMarketScreenKt$TruckMarketScreen$7$2$1$3$5`(
                        topOffset,
                        activeFilterState
                    ),
                    composer,
                    54
                ) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>,
                composer,
                MutableTransitionState.`$stable` or 0x30000,
                18
            )
            // The panel stays composed while either the current or the target visibility is true.
            // It is therefore present through the whole exit animation and leaves composition only
            // once both are false.
            val panelVisible = panelTransition.currentState || panelTransition.targetState
            // Uses the same positivity test as the backdrop. The overlay panel is not composed
            // until both window edges are known, even if panelState says it is visible.
            val hasPanelPosition = rootTopInWindow(rootTopState) > 0.0f && filterBlockTopInWindow(filterTopState) > 0.0f
            composer.startReplaceGroup(697966935)
            ComposerKt.sourceInformation(composer, "402@18732L40,399@18588L6815")
            if (panelVisible && hasPanelPosition) {
                // The overlay offset stays in pixels, unlike the backdrop's dp padding, because
                // the offset lambda below works in IntOffset. For example, 540.6 − 200 = 340.6 px
                // rounds to 341 px.
                val panelOffset = (filterBlockTopInWindow(filterTopState) - rootTopInWindow(rootTopState)).coerceAtLeast(0.0f)
                val panelModifier = Modifier.fillMaxWidth()
                composer.startReplaceGroup(697969830)
                ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
                // The offset lambda is rebuilt whenever the computed pixel gap changes, so its
                // captured value always matches the current positions.
                val offsetChanged = composer.changed(panelOffset)
                var offsetProvider = composer.rememberedValue()
                if (offsetChanged || offsetProvider === Composer.Empty) {
                    // The lambda form of offset is read during placement, and the x shift is
                    // always 0, so the panel moves only vertically.
                    offsetProvider = { _: Density ->
                        IntOffset(0, panelOffset.roundToInt())
                    }
                    composer.updateRememberedValue(offsetProvider)
                }
                composer.endReplaceGroup()
                // zIndex 10 raises this column above the backdrop, the refresh list and the fading
                // layer inside the box, regardless of their emit order.
                val modifierZIndex = ZIndexModifierKt.zIndex(OffsetKt.offset(panelModifier, offsetProvider as Function1<Density, IntOffset>), 10.0f)
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    1341605231,
                    "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
                )
                val columnMeasurePolicy2 = ColumnKt.columnMeasurePolicy(
                    Arrangement.Top,
                    Alignment.Start,
                    composer,
                    0
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -1159599143,
                    "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
                )
                val currentCompositeKeyHash3 =
                    ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0)
                val currentCompositionLocalMap3 = composer.currentCompositionLocalMap
                val materializeColumn2 = ComposedModifierKt.materializeModifier(composer, modifierZIndex)
                val constructor3 = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
                )
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor3)
                } else {
                    composer.useNode()
                }
                val panelColumnUpdater = Updater.constructor_impl(composer)
                Updater.set_impl_2(
                    panelColumnUpdater,
                    columnMeasurePolicy2,
                    ComposeUiNode.SetMeasurePolicy
                )
                Updater.set_impl_2(
                    panelColumnUpdater,
                    currentCompositionLocalMap3,
                    ComposeUiNode.SetResolvedCompositionLocals
                )
                Updater.init_impl_2(
                    panelColumnUpdater,
                    currentCompositeKeyHash3.hashCode(),
                    ComposeUiNode.SetCompositeKeyHash
                )
                Updater.reconcile_impl(
                    panelColumnUpdater,
                    ComposeUiNode.ApplyOnDeactivatedNodeAssertion
                )
                Updater.set_impl_2(
                    panelColumnUpdater,
                    materializeColumn2,
                    ComposeUiNode.SetModifier
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    2093002350,
                    "C89@4557L9:Column.kt#2w3rfo"
                )
                val columnScopeInstance2 = ColumnScopeInstance
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    1328973791,
                    "C405@18874L2067,437@20971L4406:TruckMarketScreen.kt#gntx87"
                )
                // The panel header is full width and clipped to a shape with 16 dp top corners
                // before its white fill, which matches the rounding of the backdrop drawn beneath
                // the list.
                val headerModifier = Modifier.fillMaxWidth()
                val cornerRadius = 16
                // Clipping comes before background, so the white fill is confined to the rounded
                // shape.
                val modifierBackground = ClipKt.clip(headerModifier, RoundedCornerShape(topStart = cornerRadius.dp, topEnd = cornerRadius.dp)).background(Color.White)
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    1042775818,
                    "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo"
                )
                val boxMeasurePolicy2 = BoxKt.maybeCachedBoxMeasurePolicy(
                    Alignment.TopStart,
                    false
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -1159599143,
                    "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
                )
                val currentCompositeKeyHash4 =
                    ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0)
                val currentCompositionLocalMap4 = composer.currentCompositionLocalMap
                val materializeBox2 = ComposedModifierKt.materializeModifier(
                    composer,
                    modifierBackground
                )
                val constructor4 = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
                )
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor4)
                } else {
                    composer.useNode()
                }
                val headerBoxUpdater = Updater.constructor_impl(composer)
                Updater.set_impl_2(
                    headerBoxUpdater,
                    boxMeasurePolicy2,
                    ComposeUiNode.SetMeasurePolicy
                )
                Updater.set_impl_2(
                    headerBoxUpdater,
                    currentCompositionLocalMap4,
                    ComposeUiNode.SetResolvedCompositionLocals
                )
                Updater.init_impl_2(
                    headerBoxUpdater,
                    currentCompositeKeyHash4.hashCode(),
                    ComposeUiNode.SetCompositeKeyHash
                )
                Updater.reconcile_impl(
                    headerBoxUpdater,
                    ComposeUiNode.ApplyOnDeactivatedNodeAssertion
                )
                Updater.set_impl_2(
                    headerBoxUpdater,
                    materializeBox2,
                    ComposeUiNode.SetModifier
                )
                ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
                val boxScopeInstance2 = BoxScopeInstance
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -631708868,
                    "C411@19204L1707:TruckMarketScreen.kt#gntx87"
                )
                // An inner full-width column stacks a spacer, the filter bar and another spacer
                // inside the header box.
                val filterColumnModifier = Modifier.fillMaxWidth()
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    1341605231,
                    "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
                )
                val columnMeasurePolicy3 = ColumnKt.columnMeasurePolicy(
                    Arrangement.Top,
                    Alignment.Start,
                    composer,
                    0
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -1159599143,
                    "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
                )
                val currentCompositeKeyHash5 =
                    ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0)
                val currentCompositionLocalMap5 = composer.currentCompositionLocalMap
                val materializeColumn3 = ComposedModifierKt.materializeModifier(composer, filterColumnModifier)
                val constructor5 = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
                )
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor5)
                } else {
                    composer.useNode()
                }
                val filterColumnUpdater = Updater.constructor_impl(composer)
                Updater.set_impl_2(
                    filterColumnUpdater,
                    columnMeasurePolicy3,
                    ComposeUiNode.SetMeasurePolicy
                )
                Updater.set_impl_2(
                    filterColumnUpdater,
                    currentCompositionLocalMap5,
                    ComposeUiNode.SetResolvedCompositionLocals
                )
                Updater.init_impl_2(
                    filterColumnUpdater,
                    currentCompositeKeyHash5.hashCode(),
                    ComposeUiNode.SetCompositeKeyHash
                )
                Updater.reconcile_impl(
                    filterColumnUpdater,
                    ComposeUiNode.ApplyOnDeactivatedNodeAssertion
                )
                Updater.set_impl_2(
                    filterColumnUpdater,
                    materializeColumn3,
                    ComposeUiNode.SetModifier
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    2093002350,
                    "C89@4557L9:Column.kt#2w3rfo"
                )
                val columnScopeInstance3 = ColumnScopeInstance
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    1974839056,
                    "C412@19285L30,422@20140L359,428@20561L39,429@20659L36,414@19353L1456,433@20847L30:TruckMarketScreen.kt#gntx87"
                )
                // 12 dp of space above and below the filter bar give the header its fixed vertical
                // padding around the row.
                SpacerKt.Spacer(
                    Modifier.height(12.dp),
                    composer,
                    6
                )
                // saleStatusText maps the selected sale status to a label. When it returns null, a
                // fixed fallback label is shown instead.
                var saleStatusLabel = saleStatusText(
                    currentUi(uiState).selectedSaleStatus
                )
                if (saleStatusLabel == null) {
                    saleStatusLabel = "在售状态"
                }
                // The sale-status chip counts as selected exactly when saleStatusText returns a
                // non-null label, which is the same test that decides the fallback above.
                val saleStatusSelected = saleStatusText(
                    currentUi(uiState).selectedSaleStatus
                ) != null
                // Looks up the car type whose id equals selectedCarTypeId. With no match, or with
                // a null id that matches no entry, the result is null.
                val selectedCarType: CategoryVO? = currentUi(uiState).carTypes.firstOrNull {
                    it.id == currentUi(uiState).selectedCarTypeId
                }
                // With no matching car type, the name falls back to carTypeDefault.
                val selectedCarTypeName = selectedCarType?.catalogName ?: carTypeDefault
                // The car-type chip counts as selected only when the resolved name differs from
                // carTypeDefault. So no match gives false, and a matched type whose name equals
                // carTypeDefault also gives false.
                val carTypeSelected = selectedCarTypeName != carTypeDefault
                // The visible label repeats the same lookup but falls back to a fixed label rather
                // than carTypeDefault. The highlight flag and the shown text therefore use
                // separate defaults.
                val carTypeLabel = currentUi(uiState).carTypes.firstOrNull {
                    it.id == currentUi(uiState).selectedCarTypeId
                }?.catalogName ?: "车型"
                // The currently open sheet, or null, is passed to the filter bar; reading it here
                // makes the bar recompose when the active sheet changes.
                val currentFilter = activeFilter(activeFilterState)
                // The brand chip counts as selected whenever any brand id is set, regardless of
                // the brand text shown.
                val brandSelected = currentUi(uiState).selectedBrandId != null
                val filterBarModifier = Modifier.fillMaxWidth()
                composer.startReplaceGroup(1587751266)
                ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
                // The brand callback depends on the scope, the list state and the controller, so
                // any of the three changing rebuilds it.
                val scopeOrListChanged = composer.changedInstance(coroutineScope) or composer.changed(lazyListState)
                val controllerChanged = composer.changedInstance(controller)
                var onBrandClick = composer.rememberedValue()
                // A tap launches a coroutine through launchBrandSelection and returns at once; the
                // launched job is not kept.
                if (scopeOrListChanged or controllerChanged || onBrandClick === Composer.Empty) {
                    onBrandClick = {
                        launchBrandSelection(coroutineScope, lazyListState, controller)
                    }
                    composer.updateRememberedValue(onBrandClick)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1587764418)
                ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
                // The sale-status callback is keyed on the scope and the list state only. It also
                // captures activeFilterState, which does not take part in that key check.
                val saleStatusKeysChanged = composer.changedInstance(coroutineScope) or composer.changed(lazyListState)
                var onSaleStatusClick = composer.rememberedValue()
                if (saleStatusKeysChanged || onSaleStatusClick === Composer.Empty) {
                    // Opens the sale-status sheet through openFilter, handing over the scope, the
                    // list state and the active-filter state that the open routine works with.
                    onSaleStatusClick = {
                        TruckMarketScreenKt.`TruckMarketScreen$openFilter`(coroutineScope, lazyListState, activeFilterState, FilterSheet.SALE_STATUS)
                    }
                    composer.updateRememberedValue(onSaleStatusClick)
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1587767551)
                ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
                // The car-type callback is built like the sale-status one and differs only in the
                // sheet it requests.
                val carTypeKeysChanged = composer.changedInstance(coroutineScope) or composer.changed(lazyListState)
                var onCarTypeClick = composer.rememberedValue()
                if (carTypeKeysChanged || onCarTypeClick === Composer.Empty) {
                    onCarTypeClick = {
                        TruckMarketScreenKt.`TruckMarketScreen$openFilter`(coroutineScope, lazyListState, activeFilterState, FilterSheet.CAR_TYPE)
                    }
                    composer.updateRememberedValue(onCarTypeClick)
                }
                composer.endReplaceGroup()
                // Passes the labels, the highlight flags and the three callbacks to the filter bar
                // row; the trailing integers are passed through to it unchanged.
                TruckMarketScreenKt.FilterBarRow(
                    brand,
                    saleStatusLabel,
                    carTypeLabel,
                    currentFilter,
                    brandSelected,
                    saleStatusSelected,
                    carTypeSelected,
                    onBrandClick as Function0<Unit>,
                    onSaleStatusClick as Function0<Unit>,
                    onCarTypeClick as Function0<Unit>,
                    filterBarModifier,
                    composer,
                    0,
                    6,
                    0
                )
                SpacerKt.Spacer(
                    Modifier.height(12.dp),
                    composer,
                    6
                )
                // The marker ends and endNode calls close, in reverse order, the inner column and
                // then the header box opened above.
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                // This endNode closes the inner filter column's node; the next one closes the
                // header box.
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                // The sheet box clips to its bounds, so a sheet sliding down from above its own
                // height stays hidden until it enters this area instead of drawing over the
                // header.
                val modifierClipToBounds = ClipKt.clipToBounds(Modifier.fillMaxWidth())
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    1042775818,
                    "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo"
                )
                val boxMeasurePolicy3 = BoxKt.maybeCachedBoxMeasurePolicy(
                    Alignment.TopStart,
                    false
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -1159599143,
                    "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
                )
                val currentCompositeKeyHash6 =
                    ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0)
                val currentCompositionLocalMap6 = composer.currentCompositionLocalMap
                val materializeBox3 = ComposedModifierKt.materializeModifier(
                    composer,
                    modifierClipToBounds
                )
                val constructor6 = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
                )
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor6)
                } else {
                    composer.useNode()
                }
                val sheetBoxUpdater = Updater.constructor_impl(composer)
                Updater.set_impl_2(
                    sheetBoxUpdater,
                    boxMeasurePolicy3,
                    ComposeUiNode.SetMeasurePolicy
                )
                Updater.set_impl_2(
                    sheetBoxUpdater,
                    currentCompositionLocalMap6,
                    ComposeUiNode.SetResolvedCompositionLocals
                )
                Updater.init_impl_2(
                    sheetBoxUpdater,
                    currentCompositeKeyHash6.hashCode(),
                    ComposeUiNode.SetCompositeKeyHash
                )
                Updater.reconcile_impl(
                    sheetBoxUpdater,
                    ComposeUiNode.ApplyOnDeactivatedNodeAssertion
                )
                Updater.set_impl_2(
                    sheetBoxUpdater,
                    materializeBox3,
                    ComposeUiNode.SetModifier
                )
                ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
                val boxScopeInstance3 = BoxScopeInstance
                ComposerKt.sourceInformationMarkerStart(
                    composer,
                    -629657040,
                    "C445@21426L7,449@21743L7,452@21975L3372,442@21223L4124:TruckMarketScreen.kt#gntx87"
                )
                // The enter slide and the fades share 260 ms linear timing, keeping the sliding
                // sheet in step with the fading layer above.
                val enterSpec = tween<IntOffset>(durationMillis = 260, easing = LinearEasing)
                composer.startReplaceGroup(533881027)
                ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
                var slideInOffset = composer.rememberedValue()
                if (slideInOffset === Composer.Empty) {
                    // The initial offset is minus the full height, so the sheet starts directly
                    // above its final place. For example, a 300 px sheet begins at y = −300 and
                    // slides to 0.
                    slideInOffset = { fullHeight: Int -> -fullHeight }
                    composer.updateRememberedValue(slideInOffset)
                }
                composer.endReplaceGroup()
                // Slide-in and fade-in are combined with +, so both run together on entry.
                val enterTransition: EnterTransition = slideInVertically(
                    enterSpec,
                    slideInOffset as Function1<Int, Int>
                ) + fadeIn(tween(durationMillis = 260, easing = LinearEasing))
                // Exit uses the same timing, and its remembered offset again returns minus the
                // full height, so the sheet leaves upward along the path it came in.
                val exitSpec = tween<IntOffset>(
                    durationMillis = 260,
                    easing = LinearEasing
                )
                composer.startReplaceGroup(533891171)
                ComposerKt.sourceInformation(composer, "CC(remember):TruckMarketScreen.kt#9igjgp")
                var slideOutOffset = composer.rememberedValue()
                if (slideOutOffset === Composer.Empty) {
                    slideOutOffset = { fullHeight: Int -> -fullHeight }
                    composer.updateRememberedValue(slideOutOffset)
                }
                composer.endReplaceGroup()
                // The sheet content lambda receives displayedFilter rather than the active state,
                // so a closing sheet keeps its content during the exit. It also captures the
                // scope, panelState, the model, the UI state and the active-filter state.
                AnimatedVisibilityKt.AnimatedVisibility(
                    panelTransition,
                    null,
                    enterTransition,
                    slideOutVertically(exitSpec, slideOutOffset as Function1<Int, Int>) +
                        fadeOut(tween(durationMillis = 260, easing = LinearEasing)),
                    null,
                    ComposableLambdaKt.rememberComposableLambda(
                        -534428311,
                        true,
                        `TruckMarketScreenKt$TruckMarketScreen$7$2$1$3$7$2$3`(
                            displayedFilter,
                            coroutineScope,
                            panelTransition,
                            model,
                            uiState,
                            activeFilterState
                        ),
                        composer,
                        54
                    ) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>,
                    composer,
                    MutableTransitionState.`$stable` or 0x30000,
                    18
                )
                // These ends close the sheet box, then the overlay column, then its layout and
                // column markers, mirroring the starts in reverse.
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
            }
            // Closes the replace group around the conditional overlay so the slot table lines up
            // whether or not the panel was composed.
            composer.endReplaceGroup()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // These ends close the outer Box and then the outer Column; their order must mirror
            // the starts at the top of this body.
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // The trace event is closed only when tracing is active, matching the conditional
            // start; both paths then return.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            }
            return
        }
        // Reached only when nothing relevant changed and skipping is allowed; the previously
        // composed content is reused as is.
        composer.skipToGroupEnd()
    }

    /**
     * Small helpers used by the body. The readers return a state's current value, and reading it
     * during composition makes the calling scope recompose when that value changes.
     */
    companion object {
        /**
         * Starts a coroutine in the given scope whose block is built from the list state and the
         * controller. The Job is not returned, so callers cannot cancel or await it.
         */
        private fun launchBrandSelection(
            scope: CoroutineScope,
            listState: LazyListState,
            nav: NavController
        ) {
            scope.launch(
                block = `TruckMarketScreenKt$TruckMarketScreen$7$2$1$3$7$1$1$3$1$1`(
                    listState,
                    nav,
                    null
                ) as suspend CoroutineScope.() -> Unit
            )
        }

        /**
         * Returns the open sheet, or null when no sheet is active.
         */
        private fun activeFilter(state: MutableState<FilterSheet?>): FilterSheet? {
            return state.value
        }

        /**
         * Returns the fallback sheet, which cannot be null because of the state's type.
         */
        private fun lastNonNullFilter(state: MutableState<FilterSheet>): FilterSheet {
            return state.value
        }

        /**
         * Writes the box's window y in pixels; the backdrop and overlay placement read this value
         * back through rootTopInWindow.
         */
        private fun setRootTopInWindow(state: MutableFloatState, value: Float) {
            state.floatValue = value
        }

        /**
         * Returns the stored root top in window pixels; the body treats 0 or less as not yet
         * measured.
         */
        private fun rootTopInWindow(state: MutableFloatState): Float {
            return state.floatValue
        }

        /**
         * Returns the filter block's top in window pixels; it is only meaningful alongside
         * rootTopInWindow, since placement uses their difference.
         */
        private fun filterBlockTopInWindow(state: MutableFloatState): Float {
            return state.floatValue
        }

        /**
         * Returns the current UI state snapshot; the body calls it several times, reading the same
         * state holder each time.
         */
        private fun currentUi(state: State<CarPriceUIState>): CarPriceUIState {
            return state.value
        }
    }
}
