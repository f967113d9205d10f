/*
 * Builds an invite link for the current user, shortens it, and opens a share chooser with a
 * message that contains the short link. It also reads the inviter back from an incoming deep link.
 * The share path runs showShareDialog, then stage1LinkGeneration, which builds a long Dynamic Link
 * around the store url and shortens it asynchronously. Only a successful shortening calls
 * stage2TextGeneration, which puts the link into the message template and opens the chooser. The
 * invitedBy parameter written in stage 1 is the one onLinkReceived looks for and stores in the
 * game info.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

class DynamicLinkHelper {
    companion object staticFields{
        internal var STORED_INVITE_LINK_KEY = "STORED_INVITE_LINK_KEY"

        fun getGPLinkByPkg(id: String, shortLink: Boolean): String{
            // Both forms point to the same package; the market scheme opens the store app, and the
            // https form works in a browser.
            return if(shortLink)
                "market://details?id=$id"
            else
                "https://play.google.com/store/apps/details?id=$id"
        }
        fun stage1LinkGeneration(activity: Activity)
        {
            val packageName = activity.getPackageName()
            var gpLink = getGPLinkByPkg(packageName, false)
            gpLink += "&invitedBy=${UserInfoHelper.staticFields.getCrtUserId()}"
            val link = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(gpLink))
                    .setDomainUriPrefix(activity.getString(R.string.dynamic_links_url_prefix))
                    .setAndroidParameters(
                            DynamicLink.AndroidParameters.Builder(packageName)
                                    .setFallbackUrl(Uri.parse(getGPLinkByPkg(packageName, false))).build())
                    .setGoogleAnalyticsParameters(
                            DynamicLink.GoogleAnalyticsParameters.Builder()
                                    .setSource(Helper.staticFields.m_gameInfo.m_gameId)
                                    .setCampaign("invite_friend")
                                    .setMedium(packageName)
                                    .build())
                    .buildDynamicLink()
            // Shortening is asynchronous; on failure, or when there is no short link, no dialog is
            // shown at all.
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(link.uri)
                    .buildShortDynamicLink()
                    .addOnCompleteListener{ task ->
                        if (task.isSuccessful) {
                            task.result?.shortLink?.let {
                                stage2TextGeneration(activity, it.toString())
                            }
                        }
                    }.addOnFailureListener {
                    }
        }
        fun stage2TextGeneration(activity: Activity, shortDynamicLink:String){
            var text = activity.getString(R.string.token_invite_friend_msg)
            // If the template lacks the placeholder, the message is shared without the link.
            text = text.replace("%game_dynamic_link%", shortDynamicLink)
            showShareDialogInternal(activity, text)
        }
        private fun showShareDialogInternal(activity: Activity, textToShare: String){
            val intent = Intent()

            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, textToShare)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.token_invite_friend)))
        }

        @JvmStatic
        fun showShareDialog(activity: Activity) {
            stage1LinkGeneration(activity)
        }
        @JvmStatic
        fun onLinkReceived(deeplink: String) {
            // Decoding first turns an encoded nested query such as %26invitedBy%3D into real
            // separators, so the parsed uri can expose invitedBy as its own parameter.
            val fixed = Uri.decode(deeplink)
            val parsed = Uri.parse(fixed)
            for (p in parsed.queryParameterNames) {
                // Only the first invitedBy is stored; if there is none, the stored inviter stays
                // unchanged.
                if(p == "invitedBy")
                {
                    parsed.getQueryParameter(p)?.let {
                        Helper.staticFields.m_gameInfo.m_invitedBy = it
                    }
                    return
                }
            }
        }
    }
}
