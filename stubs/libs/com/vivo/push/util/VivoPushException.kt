/* Stand-in for the vivo push SDK (no registry serves it): what initialize throws. */
package com.vivo.push.util

class VivoPushException(message: String) : Exception(message)
