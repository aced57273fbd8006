package com.GarvoZa.xunhuoapp.home

/**
 * The two filter sheet kinds; private, so visible only within this file.
 */
internal enum class FilterSheet {
    SALE_STATUS,
    CAR_TYPE,
}
