/*
 * Click handler for a channel tab that passes its fixed channel name to onSelect.
 */
package com.GarvoZa.xunhuoapp.page.home

internal class ChannelTabClick(
    private val onSelect: (String) -> Unit,
    private val ch: String,
) : () -> Unit {
    override fun invoke(): Unit = onSelect(ch)
}
