/* Stand-in for the vivo push SDK (no registry serves it): the answer to turnOnPush (0: done). */
package com.vivo.push

interface IPushActionListener {
    fun onStateChanged(state: Int)
}
