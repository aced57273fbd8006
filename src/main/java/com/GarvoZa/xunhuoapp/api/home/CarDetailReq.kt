/*
 * Wraps one non-null id, so unlike the other types here it cannot be absent.
 */
package com.GarvoZa.xunhuoapp.api.home

data class CarDetailReq(val id: Long)
