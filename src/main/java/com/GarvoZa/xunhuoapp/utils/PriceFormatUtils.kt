package com.GarvoZa.xunhuoapp.utils

/**
 * 价格格式化工具类
 * 支持千分符处理和自定义小数位数
 */
object PriceFormatUtils {

    /**
     * 格式化价格为千分符表示
     * @param priceStr 原始价格字符串
     * @param keepDecimalPlaces 保留小数位数，默认为2位
     * @param removeTrailingZero 当小数位数为2时，是否去除末尾的".00"
     * @return 格式化后的价格字符串
     */
    fun formatPriceWithThousandsSeparator(
        priceStr: String,
        keepDecimalPlaces: Int = 2, // 默认保留2位小数
        removeTrailingZero: Boolean = true // 默认去除末尾的0
    ): String {
        return try {
            // 将字符串转换为Double类型
            val price = priceStr.toDouble()

            // 使用String.format方式按千分符和小数位数格式化
            val formattedPrice = "%,.${keepDecimalPlaces}f".format(price)

            // 当保留2位小数时，根据参数决定是否去掉整数的".00"部分
            if (removeTrailingZero && keepDecimalPlaces == 2) {
                // With separator "," this turns "1,200.00" into "1,200" but keeps "1,200.50".
                formattedPrice.replace(".00", "")
            } else {
                formattedPrice
            }
        } catch (e: NumberFormatException) {
            // 如果转换失败，返回原始字符串
            priceStr
        }
    }
}
