package com.GarvoZa.xunhuoapp.page.chat

/** 消息发送方 */
enum class Role { USER, ASSISTANT }
