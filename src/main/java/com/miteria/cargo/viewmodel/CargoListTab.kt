/*
 * Names the two cargo list tabs: all cargo and subscribed routes.
 */
package com.miteria.cargo.viewmodel

/**
 * 货物列表Tab枚举
 */
enum class CargoListTab {
    ALL_CARGO,
    SUBSCRIBED_ROUTES
}
