package com.GarvoZa.xunhuoapp.page.chat

/** 流式输出阶段 */
internal enum class StreamStage { NONE, KNOWLEDGE, REASONING, CONTENT, ASSOCIATES, DONE }
