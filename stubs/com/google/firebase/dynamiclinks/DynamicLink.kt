// Stand-in for Firebase Dynamic Links' DynamicLink and its builders (no registry here serves the library).
// buildDynamicLink makes the service's documented long link: <prefix>/?link=…&apn=…&afl=…&utm_source=…&utm_medium=…&utm_campaign=…
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task

class DynamicLink internal constructor(val uri: Uri) {
    class AndroidParameters internal constructor(internal val params: Map<String, String>) {
        class Builder(packageName: String) {
            private val params = linkedMapOf("apn" to packageName)

            fun setFallbackUrl(fallbackUrl: Uri) = apply { params["afl"] = fallbackUrl.toString() }

            fun build() = AndroidParameters(params)
        }
    }

    class GoogleAnalyticsParameters internal constructor(internal val params: Map<String, String>) {
        class Builder {
            private val params = LinkedHashMap<String, String>()

            fun setSource(source: String) = apply { params["utm_source"] = source }

            fun setMedium(medium: String) = apply { params["utm_medium"] = medium }

            fun setCampaign(campaign: String) = apply { params["utm_campaign"] = campaign }

            fun build() = GoogleAnalyticsParameters(params)
        }
    }

    class Builder internal constructor(private val server: FirebaseDynamicLinks) {
        private val params = LinkedHashMap<String, String>()
        private var domainUriPrefix = ""
        private var longLink: Uri? = null

        fun setLink(link: Uri) = apply { params["link"] = link.toString() }

        fun setDomainUriPrefix(prefix: String) = apply { domainUriPrefix = prefix }

        fun setAndroidParameters(parameters: AndroidParameters) = apply { params.putAll(parameters.params) }

        fun setGoogleAnalyticsParameters(parameters: GoogleAnalyticsParameters) = apply { params.putAll(parameters.params) }

        fun setLongLink(link: Uri) = apply { longLink = link }

        /**
         * Nothing checks the domain prefix here: left unset, it builds "/?link=…", whereas the
         * library throws IllegalArgumentException when the domain is missing.
         */
        fun buildDynamicLink(): DynamicLink {
            val builder = Uri.parse("$domainUriPrefix/").buildUpon()
            params.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
            return DynamicLink(builder.build())
        }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> = server.shorten(longLink ?: buildDynamicLink().uri)
    }
}
