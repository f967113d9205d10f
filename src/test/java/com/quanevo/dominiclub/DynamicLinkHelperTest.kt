/*
 * Drives DynamicLinkHelper through MainActivity the way a player would. Clicking the invite button
 * must end in a chooser that shares a short link. Opening the activity with a link must record the
 * inviter in Helper.m_gameInfo. The share test resolves the short link through the stub server's
 * shortLinks map, then checks the parameters of the long link behind it.
 */
package com.quanevo.dominiclub

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DynamicLinkHelperTest {
    @Test
    fun inviteButtonSharesAShortLinkToOurInvitation() {
        // Becomes the invitedBy value in the shared link.
        UserInfoHelper.m_crtUserId = "player42"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        // Listeners on the short-link Task run through the main looper, so it is idled before the
        // started chooser is looked for.
        shadowOf(Looper.getMainLooper()).idle()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Invite a friend", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val shortLink = text.substringAfter("Play Domini Club with me: ")
        assertEquals("https://dominiclub.page.link", shortLink.substringBeforeLast('/'))
        val longLink = FirebaseDynamicLinks.getInstance().shortLinks.getValue(Uri.parse(shortLink))
        // The long link's link parameter holds the invitation itself; its id and invitedBy are
        // read from it.
        val link = Uri.parse(longLink.getQueryParameter("link"))
        assertEquals("com.quanevo.dominiclub", link.getQueryParameter("id"))
        assertEquals("player42", link.getQueryParameter("invitedBy"))
        assertEquals("com.quanevo.dominiclub", longLink.getQueryParameter("apn"))
    }

    @Test
    fun openingLinkTakesTheInvitation() {
        val link = "https://play.google.com/store/apps/details?id=com.quanevo.dominiclub&invitedBy=friend7"
        fun open(data: String) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(data))).setup()
        // The link is tried both plain and fully encoded, so onLinkReceived must find the
        // parameters in either form.
        for (opened in listOf(link, Uri.encode(link))) {
            // m_invitedBy is static and outlives each opened activity, so it is cleared before
            // each run.
            Helper.m_gameInfo.m_invitedBy = null
            open(opened)
            assertEquals("friend7", Helper.m_gameInfo.m_invitedBy)
        }
        // A link without invitedBy leaves the inviter already taken in place.
        open(link.substringBefore("&invitedBy"))
        assertEquals("friend7", Helper.m_gameInfo.m_invitedBy)
    }
}
