// Stand-in for Firebase Dynamic Links' entry point and its short-link server, which can't be had here:
// it keeps each long link under a new short code in memory and answers <prefix>/<code> through a real Task.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    // The server's store: each short link and the long link it leads to
    val shortLinks = LinkedHashMap<Uri, Uri>()

    fun createDynamicLink() = DynamicLink.Builder(this)

    internal fun shorten(longLink: Uri): Task<ShortDynamicLink> {
        if (longLink.getQueryParameter("link") == null) {
            return Tasks.forException(IllegalArgumentException("Long link without a link parameter: $longLink"))
        }
        val prefix = longLink.toString().substringBefore('?').trimEnd('/')
        val short = Uri.parse("$prefix/" + (shortLinks.size + 1).toString(36))
        shortLinks[short] = longLink
        return Tasks.forResult(object : ShortDynamicLink {
            override val shortLink: Uri? = short
        })
    }

    companion object {
        private val instance = FirebaseDynamicLinks()

        /**
         * Needs no initialized FirebaseApp, unlike the library's getInstance, which throws
         * IllegalStateException without one.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
