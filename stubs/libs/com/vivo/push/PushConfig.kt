/* Stand-in for the vivo push SDK (no registry serves it): the start-up settings the app gives. */
package com.vivo.push

class PushConfig private constructor(val agreePrivacyStatement: Boolean) {
    class Builder {
        private var agree = false
        fun agreePrivacyStatement(agree: Boolean) = apply { this.agree = agree }
        fun build() = PushConfig(agree)
    }
}
