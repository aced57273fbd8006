/*
 * Holds the profile screen's state in one StateFlow and fills it from ProfileRepository.
 * refreshAll runs first from init. It makes three requests one after another in a single coroutine
 * and merges each success into the state with copy. It sets loading back to false only after all
 * three have finished. Only a statistics failure sets errorMsg. Banner loading and basic-info
 * injection each update their own fields of the same state at any time.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import com.GarvoZa.xunhuoapp.api.profile.ProfileRepository
import com.GarvoZa.xunhuoapp.api.profile.UserStatisticsDTO
import com.GarvoZa.xunhuoapp.api.trade.OrderCountDTO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val repo: ProfileRepository = ProfileRepository()
) : ViewModel() {

    /**
     * Every update replaces the value with a copy of the current state, so collectors of ui always
     * receive a whole new snapshot.
     */
    private val _ui = MutableStateFlow(ProfileUiState())
    val ui: StateFlow<ProfileUiState> = _ui

    init {
        // Loading starts as soon as the ViewModel is created, so screens only call refreshAll
        // again when they want a reload.
        refreshAll()
    }

    /** 刷新全部：用户统计 + 未读 + 订单数量 */
    fun refreshAll() {
        Log.i("刷新了","")
        viewModelScope.launch {
            // Clears the previous error first, so a successful retry does not keep showing an old
            // message.
            _ui.value = _ui.value.copy(loading = true, errorMsg = null)


            val stats = repo.getUserStatistics()
            if (stats.isSuccess) {
                applyStats(stats.getOrThrow())
            }
            // A failure shows the exception message, or the fixed text when the message is null.
            // The coroutine still goes on to the unread and order requests.
            stats.exceptionOrNull()?.let {
                it.printStackTrace()
                _ui.value =
                    _ui.value.copy(errorMsg = it.message ?: "加载用户统计失败")
            }

            val unreadRes = repo.getUnreadCount()
            if (unreadRes.isSuccess) {
                val n = unreadRes.getOrThrow().toInt()
                _ui.value = _ui.value.copy(unreadNotifyCount = n)
            }
            // If this request fails, the previous unreadNotifyCount and errorMsg stay as they
            // were.
            unreadRes.exceptionOrNull()?.let {
                it.printStackTrace()
            }

            // 订单数量
            val orderRes = repo.getOrderCount()
            if (orderRes.isSuccess) {
                applyOrderCount(orderRes.getOrThrow())
            }
            orderRes.exceptionOrNull()?.let {
                it.printStackTrace()
            }

            // 结束
            _ui.value = _ui.value.copy(loading = false)
        }
    }

    /** 写入用户统计数据（关注、粉丝、获赞与收藏、动态、点赞、收藏） */
    private fun applyStats(d: UserStatisticsDTO) {
        // Any null field in the DTO becomes 0, so a partial response shows zeros instead of
        // keeping older counts. fansCount is read from vermicelliCount.
        _ui.value = _ui.value.copy(
            followCount           = d.followCount        ?: 0,
            fansCount             = d.vermicelliCount    ?: 0,
            likeAndCollectCount   = d.likeAddcollectCount ?: 0,
            dynamicCount          = d.dynamicCount       ?: 0,
            likeCount             = d.likeCount          ?: 0,
            collectCount          = d.collectCount       ?: 0
        )
    }

    /** 写入订单数量（四格） */
    private fun applyOrderCount(d: OrderCountDTO) {
        _ui.value = _ui.value.copy(
            unpaidCount      = d.unpaidCount      ?: 0,
            undeliveredCount = d.undeliveredCount ?: 0,
            deliveredCount   = d.deliveredCount   ?: 0,
            afterSaleCount   = d.afterSaleCount   ?: 0
        )
    }
    fun loadProfileBanner() {
        viewModelScope.launch {
            // Replaces bannerList with whatever the repository returns. refreshAll does not call
            // this, so callers trigger it on their own.
            val list = HomeRepository.loadBanners(8)
            _ui.value = _ui.value.copy(bannerList = list)
        }
    }

    /** 供外部直接注入基础信息（昵称、头像、使用天数） */
    fun injectBasicInfo(nickname: String?, avatarUrl: String?, useDay: Int?) {
        // A null nickname becomes an empty string, while avatarUrl and useDay keep null.
        _ui.value = _ui.value.copy(
            nickname = nickname.orEmpty(),
            avatarUrl = avatarUrl,
            useDay = useDay
        )
    }
}
