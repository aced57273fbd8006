package com.miteria.cargo.theme

import androidx.compose.ui.graphics.Color

/**
 * 货运大师应用颜色常量
 *
 * 提供简洁的颜色代码引用，避免Color()和.copy()重复调用
 * 使用时直接用常量名，如 Modifier.background(COLOR_FF000401)
 */
object CargoColors {

    /**
     * 白  #FFFFFF
     */
    val WHITE = Color(0xFFFFFFFF)
    /**
     * 主色  #23B6B0
     */
    val MAIN_COLOR = Color(0xFF23B6B0)
    /**
     * 价格颜色  #23B6B0
     */
    val PRICE_COLOR = Color(0xFF23B6B0)

    //公里单价颜色
    val COLOR_PRICE_PER_KM = Color(0xFFFCA337)
    /**
     * 灰色文字 #4B4A4E
     */
    val COLOR_FF4B4A4E = Color(0xFF4B4A4E)
    /**
     * 灰色文字 #A8ACB1
     */
    val COLOR_FFA8ACB1 = Color(0xFFA8ACB1)
    /**
     * 主色 #23B6B0
     */
    val COLOR_FF23B6B0 = Color(0xFF23B6B0)
    /**
     * 半透明黑色 #4C000000
     */
    val COLOR_30000000 = Color(0x4C000000)
    /**
     * 半透明黑色 #7F000000
     */
    val COLOR_50000000 = Color(0x7F000000)
    /**
     * 半透明主色 #7F23B6B0
     */
    val COLOR_5023B6B0 = Color(0x7F23B6B0)

    /**
     * 深灰色文字 #1A1C1B
     */
    val COLOR_FF1A1C1B = Color(0xFF1A1C1B)
    /**
     * 灰色文字 #B2B2B5
     */
    val COLOR_FFB2B2B5 = Color(0xFFB2B2B5)
    /**
     * 灰色文字 #323232
     */
    val COLOR_FF323232 = Color(0xFF323232)
    /**
     * 灰色文字 #959595
     */
    val COLOR_FF959595 = Color(0xFF959595)
    /**
     * 价格颜色 #FCA337
     */
    val COLOR_FFFCA337 = Color(0xFFFCA337)
    /**
     * 灰色文字 #151F32
     */
    val COLOR_FF151F32 = Color(0xFF151F32)
    /**
     * 灰色文字 #ECECEC
     */
    val COLOR_FFECECEC = Color(0xFFECECEC)
    /**
     * 浅灰色背景 #F7FAFA
     */
    val COLOR_FFF7FAFA = Color(0xFFF7FAFA)

    /**
     * 改地址底色 #e4fffd
     */
    val COLOR_FFE4FFFD = Color(0xFFE4FFFD)

    // 常用背景色
    /**
     * 订单信息底色 #fff3e4
     */
    val COLOR_FFFFF3E4 = Color(0xFFFFF3E4)

    /**
     * 改地址底色 #effffe
     */
    val COLOR_FFEFFFFE = Color(0xFFEFFFFE)

    /**
     * 改地址底色 #deF9F8
     */
    val COLOR_FFDEF9F8 = Color(0xFFDEF9F8)

    /**
     * 底纹色 #FF3B30
     */
    val COLOR_FFFF3B30 = Color(0xFFFF3B30)
    /**
     * 图片结束的颜色 #141E33
     */
    val COLOR_FF141E33 = Color(0xFF141E33)
    /**
     * 图片结束的颜色 #f7f7f7
     */
    val COLOR_FFF7F7F7 = Color(0xFFF7F7F7)

    /**
     * 看完文章底色默认值 #000401
     */
    val COLOR_FF000401 = Color(0xFF000401)

    /**
     * 浅灰色背景 #F8FAFB
     */
    val COLOR_FFF8FAFB = Color(0xFFF8FAFB)

    /**
     * 上下拉加载更多按钮底色 #F0F0F0
     */
    val COLOR_FFF0F0F0 = Color(0xFFF0F0F0)
    /**
     * 底色 #f3f5f7
     */
    val COLOR_FFF3F5F7 = Color(0xFFF3F5F7)

    /**
     * 底色 #2A2A2A
     */
    val COLOR_FF2A2A2A = Color(0xFF2A2A2A)

    /**
     * 底色 #d3d3d3
     */
    val COLOR_FFD3D3D3 = Color(0xFFD3D3D3)

    /**
     * 深红色文字 #FF0100
     */
    val COLOR_FFFF0100 = Color(0xFFFF0100)

    /**
     * 浅灰色文字 #e1e6e6
     */
    val COLOR_FFE1E6E6 = Color(0xFFE1E6E6)

    /**
     * 浅灰色文字 #f4f4f4
     */
    val COLOR_FFF4F4F4 = Color(0xFFF4F4F4)

    /**
     * 浅灰色文字 #D9DADE
     */
    val COLOR_FFD9DADE = Color(0xFFD9DADE)

    /**
     * 浅灰色文字 #D4D8DF
     */
    val COLOR_FFD4D8DF = Color(0xFFD4D8DF)

    /**
     * 灰色文字 #656565
     */
    val COLOR_FF656565 = Color(0xFF656565)

    /**
     * 浅灰色文字 #f5f6fa
     */
    val COLOR_FFF5F6FA = Color(0xFFF5F6FA)



    /**
     * 灰色文字 #E5E6EB
     */
    val COLOR_FFE5E6EB = Color(0xFFE5E6EB)

    /**
     * 灰色文字 #CDCFCE
     */
    val COLOR_FFCDCFCE = Color(0xFFCDCFCE)
    /**
     * 灰色文字 #f6f6f6
     */
    val COLOR_FFF6F6F6 = Color(0xFFF6F6F6)
    /**
     * 浅灰色文字 #f5f5f5
     */
    val COLOR_FFF5F5F5 = Color(0xFFF5F5F5)
    /**
     * 复制按钮的颜色 #efefef
     */
    val COLOR_FFEFEFEF = Color(0xFFEFEFEF)

    /**
     * 灰色文字 #7a7a7a
     */
    val COLOR_FF7A7A7A = Color(0xFF7A7A7A)
    /**
     * 灰色文字 #e9ebf1
     */
    val COLOR_FFE9EBF1 = Color(0xFFE9EBF1)
}
