/*
 * Shows one invite button that opens DynamicLinkHelper's share dialog, and passes any link that
 * started the activity on to DynamicLinkHelper.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.os.Bundle
import android.widget.Button

// The launcher activity: the game's part in inviting a friend and in taking an invitation
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inviteButton = Button(this)
        inviteButton.setText(R.string.token_invite_friend)
        inviteButton.setOnClickListener { DynamicLinkHelper.showShareDialog(this) }
        setContentView(inviteButton)
        // A plain launch has no data, so nothing is passed on.
        intent.dataString?.let { DynamicLinkHelper.onLinkReceived(it) }
    }
}
