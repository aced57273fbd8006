package com.GarvoZa.xunhuoapp.integrations.push

import cn.jpush.android.service.JCommonService

/**
 * 极光 JCommonService 的实现
 */
class XkJCommonService : JCommonService()
