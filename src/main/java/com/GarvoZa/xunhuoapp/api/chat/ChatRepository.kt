/*
 * Wraps a chat API: each suspend method runs its call on the IO dispatcher and turns the response
 * envelope into a Result, where code 0 is success and any other code, or any thrown error, becomes
 * a failure carrying the server message or a fallback text.
 */
package com.GarvoZa.xunhuoapp.api.chat

import com.GarvoZa.xunhuoapp.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The api defaults to one built from the shared Retrofit instance, and a caller can pass in a
 * different one.
 */
class ChatRepository(private val api: ChatApi = ApiClient.retrofit.create(ChatApi::class.java)) {

    suspend fun textToVoice(content: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val result = api.textToVoice(TextToVoiceDTO(content))
            // A successful response with null data yields an empty string rather than a failure.
            if (result.code == 0) (result.data ?: "") else throw RuntimeException(result.msg ?: "请求失败")
        }
    }

    suspend fun submitSatisfaction(id: Long?, satisfied: Boolean?): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val result = api.submitSatisfaction(ChatSatisfactionDTO(id, satisfied))
            if (result.code != 0) throw RuntimeException(result.msg ?: "请求失败")
        }
    }

    suspend fun checkImage(url: String): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            val result = api.checkImage(CheckImageDTO(url))
            // Null data is passed through as the success value, not replaced.
            if (result.code == 0) result.data else throw RuntimeException(result.msg ?: "请求失败")
        }
    }

    suspend fun getGuideMessages(): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val result = api.getGuideMessage(1)
            if (result.code == 0) (result.data ?: emptyList()) else throw RuntimeException(result.msg ?: "请求失败")
        }
    }

    suspend fun getGuidanceText(
        weather: String? = null,
        temperature: String? = null,
        province: String? = null,
        city: String? = null,
        district: String? = null
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            // Every location and weather field may be null and is forwarded as given.
            val result = api.getGuidanceText(GuidanceTextDTO(weather, temperature, province, city, district))
            if (result.code == 0) (result.data ?: emptyList()) else throw RuntimeException(result.msg ?: "请求失败")
        }
    }
}
