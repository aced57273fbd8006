/*
 * Holds fixed label lists, mostly used as selectable filter choices, plus a preference key and a
 * length unit. Most of the lists begin with "不限" as their first entry. The car-length labels end
 * in the same text as CAR_LEN_UNIT.
 */
package com.miteria.cargo.base

object CargoConst {
    const val SPF_KEY_TEST = "test"
    /**
     * Matches the suffix on every entry of CAR_LENGTH_OPTIONS except "不限", so removing it leaves
     * numbers such as "2.7" or "17.5".
     */
    const val CAR_LEN_UNIT="米"
    val LOADING_TIME_OPTIONS = listOf("不限", "今天", "明天", "明天以后")
    val VEHICLE_USAGE_TYPES = listOf("不限", "整车", "零担")
    val CAR_MODELS = listOf(
        "不限",
        "平板",
        "高栏",
        "厢式",
        "集装箱",
        "自卸",
        "冷藏",
        "厢式保温",
        "高低板",
        "面包车",
        "棉被车",
        "爬梯车",
        "飞翼车",
        "依维柯"
    )
    val CAR_LENGTH_OPTIONS = listOf(
        "不限",
        "2.7米",
        "3.8米",
        "4.2米",
        "5米",
        "6.2米",
        "6.8米",
        "7.7米",
        "8.2米",
        "8.7米",
        "9.6米",
        "11.7米",
        "12.5米",
        "13米",
        "15米",
        "17.5米"
    )
    /**
     * These range labels carry no unit text, unlike CAR_LENGTH_OPTIONS, and the last entry has no
     * upper bound.
     */
    val LOAD_CAPACITY_OPTIONS = listOf(
        "不限",
        "0-1",
        "1-2",
        "2-5",
        "5-10",
        "10-20",
        "20-30",
        "30-40",
        "40以上"
    )
    val CARGO_SOURCE_OPTIONS = listOf(
        "不限",
        "运满满",
        "货车帮",
        "货拉拉",
        "快狗打车",
        "福佑卡车",
        "省省回头车"
    )
    val CARGO_TYPE_OPTIONS =
        listOf("不限", "普通", "易碎", "液体", "冷藏")

    val LETTERS = listOf("A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    /**
     * Digits are ordered with "0" last rather than first.
     */
    val NUMBERS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    val NOTIFICATION_TYPES = listOf("横幅通知", "短信通知", "音频通知", "电话通知")

}
