package com.GarvoZa.xunhuoapp.api.util

/**
 * Property names are capitalized to match the serialized request keys, so renaming one changes
 * what is sent.
 */
data class SentenceRecognitionReq(
    val EngSerViceType: String,    //  识别引擎类型
    val VoiceFormat: String,       // 音频格式
    val SourceType: Int,           // 音频来源
    val Data: String,              // Base64 编码后的音频内容
    val DataLen: Int,              // 音频数据长度（字节计数）
    val WordInfo: Int? = 0,        // 词级别时间戳（可选：0-输出无时间戳）
    val FilterPunc: Int? = 0,      // 过滤标点（可选：0-不过滤）
    val FilterDirty: Int? = 0,     // 过滤脏字（可选：0-不过滤）
    val FilterModal: Int? = 0,     // 过滤语气词（可选：0-不过滤）
    val ConvertNumMode: Int? = 1   // 数字格式（可选：1-阿拉伯数字）
)
