package com.GarvoZa.xunhuoapp.home

/**
 * The two filter sheet kinds; internal, for the truck market screens in this module.
 */
internal enum class FilterSheet {
    SALE_STATUS,
    CAR_TYPE,
}
