/*
 * Holds one shared GameInfo: the game's fixed id and who invited this player.
 */
package com.quanevo.dominiclub

class Helper {
    class GameInfo {
        // The game id is the app's package name. The provider's authority is built from it, and Android may create
        // the provider before any activity, so it holds the id from the start
        val m_gameId = "com.quanevo.dominiclub"
        /**
         * Null until an opened link names an inviter.
         */
        var m_invitedBy: String? = null
    }
    companion object staticFields {
        val m_gameInfo = GameInfo()
    }
}
