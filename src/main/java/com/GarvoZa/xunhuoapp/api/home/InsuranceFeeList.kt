/*
 * One insurance line: type, name, optional amount level, fee and whether it is selected.
 */
package com.GarvoZa.xunhuoapp.api.home

data class InsuranceFeeList(
    val insuranceType: String,
    val insuranceName: String,
    val amountLevel: String?,
    val fee: Double,
    val checked: Boolean
)
