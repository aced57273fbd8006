/*
 * Selects which view the green search page shows.
 */
package com.GarvoZa.xunhuoapp.page.home

enum class GreenSearchMode { HISTORY, SUGGEST, RESULT }
