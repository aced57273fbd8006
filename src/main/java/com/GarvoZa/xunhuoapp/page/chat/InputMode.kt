/*
 * Lists the two input modes, text and voice, for the chat page.
 */
package com.GarvoZa.xunhuoapp.page.chat

enum class InputMode { TEXT, VOICE }
