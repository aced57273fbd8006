/*
 * Names the dialogs the truck detail screen can show; null in TruckDetailUiState means none is
 * shown.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

enum class TruckDialogType {
    ASK_PRICE,
    INSTALLMENT,
}
