/*
 * Groups nullable repayment figures for a month: interest, payment, principal and remaining
 * principal.
 */
package com.GarvoZa.xunhuoapp.api.home

data class RepaymentPlan(
    val interest: Double? = null,
    val month: Long? = null,
    val payment: Double? = null,
    val principal: Double? = null,
    val remainingPrincipal: Double? = null
)
