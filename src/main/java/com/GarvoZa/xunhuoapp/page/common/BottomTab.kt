/*
 * Gives the five bottom tabs the fixed indices 0 to 4.
 */
package com.GarvoZa.xunhuoapp.page.common

enum class BottomTab(val index: Int) {
    HOME(0),
    GOODS(1),
    CENTER(2),
    MALL(3),
    PROFILE(4);

    companion object {
        /**
         * Any index outside 0 to 4, such as 7, falls back to HOME.
         */
        fun fromIndex(index: Int): BottomTab = values().find { it.index == index } ?: HOME
    }
}
