// Stand-in for Firebase Dynamic Links' ShortDynamicLink (no registry here serves the library): the short link a Task gives.
package com.google.firebase.dynamiclinks

import android.net.Uri

/**
 * Gives only the short link; the library's interface also offers a preview link and warnings.
 */
interface ShortDynamicLink {
    val shortLink: Uri?
}
