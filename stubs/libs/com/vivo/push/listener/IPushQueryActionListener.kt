/* Stand-in for the vivo push SDK (no registry serves it): the answer to getRegId. */
package com.vivo.push.listener

interface IPushQueryActionListener {
    fun onSuccess(regid: String?)
    fun onFail(errCode: Int?)
}
