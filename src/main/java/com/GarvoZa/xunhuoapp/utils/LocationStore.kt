/*
 * Keeps the latest location snapshot for the whole process; `update` replaces it.
 */
package com.GarvoZa.xunhuoapp.utils

object LocationStore {
    @Volatile var latest: LocationSnapshot? = null
        private set
    fun update(snapshot: LocationSnapshot) { latest = snapshot }
}
