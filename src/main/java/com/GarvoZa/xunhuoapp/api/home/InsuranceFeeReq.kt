/*
 * Insurance calculator request whose defaults describe an operating fuel vehicle with price zero
 * and no insurance lines.
 */
package com.GarvoZa.xunhuoapp.api.home

data class InsuranceFeeReq(
    val price: Int = 0,
    val vehicleType: String? = null,
    val operationType: String = "OPERATING",
    val energyType: String? = "FUEL",
    val insuranceLevelList: List<InsuranceFeeList> = emptyList()
)
