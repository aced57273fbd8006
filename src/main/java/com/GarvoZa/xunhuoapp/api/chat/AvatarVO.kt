/*
 * Describes one entry of the list that ChangeAvatarApi.getAvatarList returns, pairing avatar
 * strings in several sizes with an audition string and voice settings.
 */
package com.GarvoZa.xunhuoapp.api.chat

/**
 * The first seven properties are non-null; each voice property defaults to null.
 */
data class AvatarVO(
    val id: Int,
    val auditionUrl: String,
    val name: String,
    val avatar: String,
    val smallAvatar: String,
    val bigAvatar: String,
    val mediumAvatar: String,
    val bitrate: Long? = null,
    val createTime: String? = null,
    val emotion: String? = null,
    val format: String? = null,
    val model: String? = null,
    val pitch: Double? = null,
    val sampleRate: Long? = null,
    val sex: Long? = null,
    val speed: Double? = null,
    val status: Long? = null,
    val voiceID: String? = null,
    val vol: Double? = null
)
