/*
 * Pairs a record id with a satisfaction flag; both default to null.
 */
package com.GarvoZa.xunhuoapp.api.chat

data class ChatSatisfactionDTO(
    val id: Long? = null,
    val chatSatisfaction: Boolean? = null
)
