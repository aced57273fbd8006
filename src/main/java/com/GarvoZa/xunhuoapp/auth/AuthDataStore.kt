/*
 * Exposes one Preferences DataStore, stored under the name "auth", from any Context.
 */
package com.GarvoZa.xunhuoapp.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one instance per process, since DataStore forbids two active instances on one
 * file.
 */
val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
