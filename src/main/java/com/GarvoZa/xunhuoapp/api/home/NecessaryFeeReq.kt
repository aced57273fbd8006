/*
 * Holds a fee request's price, operation type and nullable energy type, each with a default.
 */
package com.GarvoZa.xunhuoapp.api.home

data class NecessaryFeeReq(
    val price: Int = 0,
    val operationType: String = "OPERATING",
    val energyType: String? = "FUEL") {}
