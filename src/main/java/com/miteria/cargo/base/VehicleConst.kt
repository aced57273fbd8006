package com.miteria.cargo.base

/**
 * The choices of the licence-plate keyboard and of the vehicle form's selection sheets.
 */
object VehicleConst {
    /** The first character of a plate: one abbreviation for each province-level region. */
    val PROVINCE_ABBREVIATIONS = listOf(
        "京", "津", "沪", "渝", "冀", "豫", "云", "辽", "黑", "湘", "皖", "鲁", "新", "苏", "浙", "赣",
        "鄂", "桂", "甘", "晋", "蒙", "陕", "吉", "闽", "贵", "粤", "青", "藏", "川", "宁", "琼"
    )

    /** "6以上" is sent as 100 (ViewModelVehicle). */
    val AXLE_OPTIONS = listOf("2", "3", "4", "5", "6", "6以上")

    /** Tonnes. */
    val LOAD_OPTIONS = listOf("2", "5", "8", "10", "15", "18", "25", "30", "35", "40")

    /** Cubic metres. */
    val VOLUME_OPTIONS = listOf("10", "16", "20", "30", "40", "50", "60", "80", "100", "120")
}
