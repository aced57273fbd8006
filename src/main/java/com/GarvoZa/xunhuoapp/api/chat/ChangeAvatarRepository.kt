/*
 * Wraps the avatar endpoints of ApiClient.changeAvatarApi so callers never see a thrown exception.
 * loadAvatarList and loadBindAvatar turn a non-zero code, null data or a thrown exception into an
 * empty list or an empty string. getUserAiImage instead runs on the IO dispatcher and reports
 * every failure as a Result holding its cause.
 */
package com.GarvoZa.xunhuoapp.api.chat

import android.util.Log
import com.GarvoZa.xunhuoapp.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ChangeAvatarRepository {
    suspend fun loadAvatarList():List<AvatarVO>{
        try {
            val result=ApiClient.changeAvatarApi.getAvatarList()
            // A code of 0 is the only success; null data on success also gives an empty list, so
            // callers cannot tell a failure from an empty catalogue.
            return if (result.code==0)
                result.data?:emptyList()
            else
                emptyList()
        }catch (e:Exception)
        {
            e.printStackTrace()
            return emptyList()
        }
    }
    suspend fun loadBindAvatar(userId:Long?,imageId:Int):String{
        try {
            val param=BindAvatarReq(userId = userId,
                imageId = imageId)
            val result=ApiClient.changeAvatarApi.bindAvatar(param)
            // The empty string means both a failed call and a null payload.
            return if(result.code==0){
                result.data?:""
            } else ""
        }catch (e:Exception)
        {
            e.printStackTrace()
            return ""
        }
    }
    suspend fun getUserAiImage(): Result<AiImageVo> = withContext(Dispatchers.IO) {
        try {
            val result = ApiClient.changeAvatarApi.getAiImage()
            if (result.code == 0) {
                Log.i("测试19837","获取了头像数据"+result.data)
                // Success with null data is turned into a failure, so a successful Result always
                // holds a non-null AiImageVo.
                result.data?.let { imageVo ->
                    return@withContext Result.success(imageVo)
                } ?: return@withContext Result.failure(IllegalStateException("AI头像数据为空"))
            } else {
                return@withContext Result.failure(IllegalStateException("获取AI头像失败，错误码：${result.code}，信息：${result.msg ?: "无"}"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext Result.failure(e)
        }
    }
}
