/*
 * Runs DCContentProvider under Robolectric through the app's ContentResolver and checks each
 * operation against the config table of key/value rows. Each test expects the table to start
 * empty. Each test fills rows through insert and reads them back through query, so a broken query
 * also fails the update and delete tests. The last two tests check the static helpers: one tells
 * this game's provider URI from another game's, and the other lists the providers of installed
 * packages.
 */
package com.quanevo.dominiclub

import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.ContentObserver
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DCContentProviderTest {
    /**
     * The authority is the package name plus .DCContentProvider; this is the URI the static
     * helpers treat as ours.
     */
    private val table = Uri.parse("content://com.quanevo.dominiclub.DCContentProvider/config")
    /**
     * The last segment is a key, not a row number: row7 addresses the row whose _key is "7".
     */
    private val row7 = Uri.withAppendedPath(table, "7")
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver

    /**
     * A null key leaves _key out, which lets a test check that insert refuses keyless rows.
     */
    private fun values(key: String?, value: String) = ContentValues().apply { key?.let { put("_key", it) }; put("_value", value) }

    /**
     * Turns each row into "key=value" from its first two columns, so row order doesn't matter.
     * With no args, selectionArgs is an empty array.
     */
    private fun rows(uri: Uri, selection: String? = null, vararg args: String): Set<String> =
        resolver.query(uri, null, selection, args, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) + "=" + c.getString(1) else null }.toSet()
        }

    /**
     * Inserts three rows; "a" is the key the selection tests pick.
     */
    private fun insertRows() = listOf("7" to "seven", "8" to "eight", "a" to "letter").forEach { resolver.insert(table, values(it.first, it.second)) }

    @Test
    fun insertStoresReplacesAndTypesUris() {
        val told = ArrayList<Uri?>()
        // Registered for descendants, so a notification on the row URI that insert returns is
        // seen; told must then hold exactly that one URI.
        resolver.registerContentObserver(table, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) { told.add(uri) }
        })
        val inserted = resolver.insert(table, values("7", "seven"))!!
        // The returned URI is the table URI plus one last segment.
        assertEquals(table, Uri.parse(inserted.toString().substringBeforeLast('/')))
        assertEquals(listOf(inserted), told)
        resolver.insert(table, values("8", "eight"))
        // Inserting an existing key replaces its value instead of adding a second row.
        resolver.insert(table, values("7", "SEVEN"))
        assertEquals(setOf("7=SEVEN", "8=eight"), rows(table))
        // Without _key, insert returns null and stores nothing.
        assertEquals(null, resolver.insert(table, values(null, "no key")))
        assertEquals(setOf("7=SEVEN", "8=eight"), rows(table))

        // getType returns the dir MIME type for the table and the item type for a single row.
        assertEquals("vnd.android.cursor.dir/vnd.quanevo.DClub", resolver.getType(table))
        assertEquals("vnd.android.cursor.item/vnd.quanevo.DClub", resolver.getType(row7))
        // A path two segments below the table matches neither form and is rejected.
        assertThrows(IllegalArgumentException::class.java) { resolver.getType(Uri.withAppendedPath(table, "x/y")) }
    }

    @Test
    fun queryReadsAllRowsOneKeyOrTheSelection() {
        insertRows()
        assertEquals(setOf("7=seven", "8=eight", "a=letter"), rows(table))
        assertEquals(setOf("7=seven"), rows(row7))
        // The selection is passed through, with its ? bound to "a".
        assertEquals(setOf("a=letter"), rows(table, "_key = ?", "a"))
    }

    @Test
    fun updateChangesTheSelectedRowsOrTheKeyedRow() {
        insertRows()
        // update returns the count of changed rows. On the table URI the selection picks them; on
        // a row URI the key does and the selection is null.
        assertEquals(1, resolver.update(table, values(null, "new a"), "_key = ?", arrayOf("a")))
        assertEquals(1, resolver.update(row7, values(null, "new 7"), null, null))
        assertEquals(setOf("7=new 7", "8=eight", "a=new a"), rows(table))
    }

    @Test
    fun deleteRemovesTheSelectedRowsOrTheKeyedRow() {
        insertRows()
        // delete counts the same way: the selection on the table URI, the key on a row URI.
        assertEquals(1, resolver.delete(table, "_key = ?", arrayOf("a")))
        assertEquals(1, resolver.delete(row7, null, null))
        assertEquals(setOf("8=eight"), rows(table))
    }

    @Test
    fun isOurProviderTellsOurTableFromAnotherGames() {
        assertTrue(DCContentProvider.isOurProvider(table.toString()))
        // The same provider name and path under another game's authority is not ours.
        assertFalse(DCContentProvider.isOurProvider("content://com.quanevo.othergame.DCContentProvider/config"))
    }

    @Test
    fun getDCContentProvidersListsOursFirstThenOtherQuanevoGames() {
        // Installs a package with a single provider into Robolectric's package manager.
        fun install(pkg: String, authority: String) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            providers = arrayOf(ProviderInfo().also { it.packageName = pkg; it.name = "$pkg.Provider"; it.authority = authority })
        })
        install("com.quanevo.othergame", "com.quanevo.othergame.DCContentProvider")
        install("com.example.app", "com.example.app.DCContentProvider")
        assertEquals(listOf(table.toString(), "content://com.quanevo.othergame.DCContentProvider/config"),
            DCContentProvider.getDCContentProviders(context))
    }
}
