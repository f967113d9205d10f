/*
 * Keeps the signed-in player's id, which invite links carry as invitedBy; null until set.
 */
package com.quanevo.dominiclub

class UserInfoHelper {
    companion object staticFields {
        // Set by the game when its player signs in; sign-in itself is a service not rebuilt here
        var m_crtUserId: String? = null

        fun getCrtUserId(): String? {
            return m_crtUserId
        }
    }
}
