/*
 * Two sides, LEFT and RIGHT, with no other data attached.
 */
package com.GarvoZa.xunhuoapp.page.common

enum class ChatHiddenSide { LEFT, RIGHT }
