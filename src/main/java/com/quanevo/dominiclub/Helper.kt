package com.quanevo.dominiclub

class Helper {
    class GameInfo {
        // The game id is the app's package name; Android may create the provider, whose authority is built from it, first
        val m_gameId = "com.quanevo.dominiclub"
        var m_invitedBy: String? = null
    }
    companion object staticFields {
        val m_gameInfo = GameInfo()
    }
}
