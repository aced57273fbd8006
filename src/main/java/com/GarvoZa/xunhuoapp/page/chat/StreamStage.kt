package com.GarvoZa.xunhuoapp.page.chat

/** 流式输出阶段 */
enum class StreamStage { NONE, KNOWLEDGE, REASONING, CONTENT, ASSOCIATES, DONE }
