/*
 * Keeps search terms, newest first, as one JSON array string in private SharedPreferences. Each
 * public method reads the whole list, and each change rewrites it through persist, so nothing is
 * cached between calls.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * 搜索历史持久化
 */
class SearchHistoryStore(private val context: Context) {
    private val KEY = "search_history_json"
    private fun getSp(): SharedPreferences {
        return context.getSharedPreferences("history_sp", Context.MODE_PRIVATE)
    }

    fun getAll(): List<String> {
        val json = getSp().getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(json)
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            // A missing or empty element becomes "" and is skipped, so callers never see blank
            // terms.
            val s = arr.optString(i, "")
            if (s.isNotEmpty()) out += s
        }
        return out
    }

    fun add(term: String, max: Int = 20) {
        val t = term.trim()
        if (t.isEmpty()) return
        // The LinkedHashSet keeps the stored order while dropping duplicates. Removing the term
        // and then putting it first moves a repeated term to the front: adding "b" to [a, b, c]
        // gives [b, a, c].
        val list = LinkedHashSet(getAll())
        list.remove(t)
        val newList = mutableListOf<String>().apply {
            add(t)
            addAll(list)
        }
        // Drops the oldest entries from the end until at most max remain.
        while (newList.size > max) newList.removeAt(newList.size - 1)
        persist(newList)
    }

    fun remove(term: String) {
        val list = getAll().toMutableList()
        // Matches the term exactly, without the trimming that add applies.
        list.removeAll { it == term }
        persist(list)
    }

    fun clear() { persist(emptyList()) }

    private fun persist(list: List<String>) {
        val arr = JSONArray()
        list.forEach { arr.put(it) }
        getSp().edit().putString(KEY, arr.toString()).apply()
    }
}
