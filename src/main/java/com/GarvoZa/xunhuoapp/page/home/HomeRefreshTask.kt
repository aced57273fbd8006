/*
 * Runs the home view model's refreshData, suspending the calling coroutine until it returns.
 */
package com.GarvoZa.xunhuoapp.page.home

import com.miteria.cargo.viewmodel.ViewModelHome

/** 协程内执行首页数据刷新。 */
internal class HomeRefreshTask(private val homeViewModel: ViewModelHome) {
    suspend fun run() {
        homeViewModel.refreshData()
    }
}
