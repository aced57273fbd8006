package com.miteria.cargo.dialog

import androidx.compose.runtime.MutableState

// Private helpers that write a new value into a dialog state holder.

private fun setPlateText(state: MutableState<String>, s: String) { state.value = s }
private fun setProvince(state: MutableState<String>, s: String) { state.value = s }
/**
 * Replaces the whole list in one write; items are never changed individually.
 */
private fun setCharacters(state: MutableState<List<Char>>, list: List<Char>) { state.value = list }
