/*
 * Serves one key/value SQLite table through a content provider, so that apps whose provider
 * authority matches a common pattern can read and write each other's settings. onCreate opens the
 * database once, and every other call goes through that handle. Matcher sorts each uri into the
 * whole table or a single key. The nested objects hold the shared names, SQL and MIME prefixes.
 * Every write notifies the content resolver so that open cursors can refresh, and the list of peer
 * providers is built from the installed packages with our own provider put first.
 */
package com.quanevo.dominiclub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

class DCContentProvider : ContentProvider(){
    /**
     * Set only in onCreate; every use goes through a safe call, so if the database could not be
     * opened, operations return null or 0 instead of throwing.
     */
    private var db:SQLiteDatabase? = null
    override fun onCreate(): Boolean {
        val context = getContext()
        // The helper creates the table the first time the database is opened, and drops and
        // rebuilds it when the version number changes.
        val dbHelper = DatabaseHelper(context, dbStuff.m_dbName, null, dbStuff.m_dbVersion)
        db = dbHelper.getWritableDatabase()
        return db != null
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // A value that is not positive, whether the -1 start or a -1 from a failed replace, leads
        // to the update fallback below.
        var rowID: Long? = -1
        try {
            // Because _key is the primary key, replace overwrites any row with the same key
            // instead of failing, and it returns the new row id.
            rowID = db?.replace(dbStuff.m_tableName, "", values)
        }catch (e:Exception){
            print(e.localizedMessage)
        }
        // Null only when the database handle is null.
        if(rowID == null) return null
        if (rowID > 0) {
            // The returned uri uses our own game's authority, whatever authority the incoming uri
            // had.
            val _uri: Uri = ContentUris.withAppendedId(contentProviderStuff.getContentUri(), rowID)
            context?.contentResolver?.notifyChange(_uri, null)
            return _uri
        }
        // No row id returned: fall back to updating the row that the uri or the given key names
        val count = if (Matcher.get(uri).match(uri) == possibleRequests.CONFIG_BY_KEY) update(uri, values, null, null)
            else update(uri, values, dbFields._key + " = ?", arrayOf(values?.getAsString(dbFields._key) ?: return null))
        // A successful fallback returns the incoming uri unchanged, not a uri with an id added.
        return if (count > 0) uri else null
    }


    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.setTables(dbStuff.m_tableName)
        // The shared map is replaced on every query and maps both columns to themselves, which
        // limits plain table queries to _key and _value.
        dbStuff.m_keysProjectionMap = HashMap<String, String>()
        dbStuff.m_keysProjectionMap.put(dbFields._key, dbFields._key)
        dbStuff.m_keysProjectionMap.put(dbFields._value, dbFields._value)
        queryBuilder.setProjectionMap(dbStuff.m_keysProjectionMap)
        val matcher = Matcher.get(uri)
        var _selection:  String? = selection
        var _selectionArgs: Array<out String?>? = selectionArgs
        // A uri that matches neither pattern keeps the restricted projection map and the caller's
        // own selection.
        val matchRes = matcher.match(uri)
        when (matchRes) {
            possibleRequests.CONFIG -> {
                // Clearing the map lets the caller's projection columns through unchanged.
                queryBuilder.setProjectionMap(null)
            }
            possibleRequests.CONFIG_BY_KEY -> {
                _selection = dbFields._key + " = " +"?"
                _selectionArgs =  arrayOfNulls<String>(1)
                _selectionArgs[0] = uri.pathSegments.get(1)
                queryBuilder.setProjectionMap(null)
            }
        }
        val cursor: Cursor = queryBuilder.query(db, projection, _selection, _selectionArgs, null, null, sortOrder)
        cursor.setNotificationUri(getContext()?.contentResolver, uri)
        return cursor
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        var count:Int? = 0
        val uriMatcher:UriMatcher = Matcher.get(uri)
        when (uriMatcher.match(uri)) {
            possibleRequests.CONFIG -> {
                // The caller's selection applies to the whole table; a null selection updates
                // every row.
                count = db?.update(dbStuff.m_tableName, values, selection, selectionArgs)
            }
            possibleRequests.CONFIG_BY_KEY -> {
                // The id segment of the uri becomes the literal compared with _key in the WHERE
                // clause.
                count = db?.update(dbStuff.m_tableName, values, dbFields._key + " = " + uri.pathSegments[1], selectionArgs)
            }
        }
        // Observers are notified even when no row changed or the uri matched nothing.
        context?.contentResolver?.notifyChange(uri, null)
        return count?:0
    }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        var count:Int? = 0
        val uriMatcher = Matcher.get(uri)
        when (uriMatcher.match(uri)) {
            possibleRequests.CONFIG -> {
                // As with update, a null selection deletes every row.
                count = db?.delete(dbStuff.m_tableName, selection, selectionArgs)
            }
            possibleRequests.CONFIG_BY_KEY -> {
                count = db?.delete(dbStuff.m_tableName, dbFields._key + " = " + uri.pathSegments[1], selectionArgs)
            }
        }
        context?.contentResolver?.notifyChange(uri, null)
        return count?:0
    }
    override fun getType(uri: Uri): String? {
        when (Matcher.get(uri).match(uri)) {
            // For example, this gives "vnd.android.cursor.dir/vnd.quanevo.DClub".
            possibleRequests.CONFIG -> return contentProviderStuff.CURSOR_DIR + "/vnd.quanevo." + dbStuff.m_dbName
            possibleRequests.CONFIG_BY_KEY -> return contentProviderStuff.CURSOR_ITEM + "/vnd.quanevo." + dbStuff.m_dbName
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
    }
    companion object {
        fun isOurProvider(inProvider:String):Boolean {
            return getFullProviderPath(contentProviderStuff.getProviderNameByGameInfo()) == inProvider
        }
        private fun getFullProviderPath(shortPath:String):String{
            return "content://${shortPath}/${dbStuff.m_tableName}"
        }
        // Collects the providers of other installed games; our own provider goes first
        fun getDCContentProviders(context:Context):ArrayList<String>{
            val result = ArrayList<String>()
            val oursProvName =  contentProviderStuff.getProviderNameByGameInfo()
            // GET_PROVIDERS fills in pack.providers; packages without providers leave it null and
            // are skipped.
            context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).forEach {pack ->
                pack.providers?.forEach {inf ->
                    if(inf?.authority == null) return@forEach
                    val regexp = Regex("com\\.quanevo\\..*DCContentProvider")
                    val authorityFixed = inf.authority
                    // Our own authority is skipped here so that it appears only once, at index 0.
                    if(authorityFixed == oursProvName) return@forEach
                    if(!regexp.containsMatchIn(authorityFixed)) return@forEach
                    result.add(getFullProviderPath(authorityFixed))
                }
            }
            // Added even when our own package was not found among the installed packages.
            result.add(0,getFullProviderPath(oursProvName))
            return result
        }

        object Matcher{
            fun get(uri:Uri):UriMatcher{
                // A new matcher is built for every call and registered on the authority taken from
                // the uri itself, so a uri with any peer's authority matches the same two
                // patterns.
                val res:UriMatcher = UriMatcher(UriMatcher.NO_MATCH)
                res.addURI(contentProviderStuff.getProviderNameByUri(uri), dbStuff.m_tableName, possibleRequests.CONFIG)
                res.addURI(contentProviderStuff.getProviderNameByUri(uri), dbStuff.m_tableName+"/#", possibleRequests.CONFIG_BY_KEY)
                return res
            }
        }
        object dbStuff{
            val m_dbName = "DClub"
            val m_tableName = "config"
            val m_dbVersion:Int = 1
            /**
             * The primary key on _key is what makes replace in insert act as an upsert.
             */
            val m_createDbTable = "CREATE TABLE " + m_tableName + " (" + dbFields._key + " CHAR(64) PRIMARY KEY NOT NULL, " + dbFields._value + " CHAR(128) NOT NULL);"
            val m_dropDbTable = "DROP TABLE IF EXISTS " + m_tableName
            var m_keysProjectionMap: HashMap<String, String> = HashMap<String, String>()
        }
        object contentProviderStuff{
            val CURSOR_DIR = "vnd.android.cursor.dir"
            val CURSOR_ITEM = "vnd.android.cursor.item"
            fun getProviderNameByUri(uri:Uri):String{
                val className = DCContentProvider::class.simpleName
                val suffix = "." + className
                val prefix = "content://"
                val postfix = "/"+ dbStuff.m_tableName
                return uri.toString().replace(suffix, "").replace(prefix, "").substringBefore(postfix) + suffix
            }
            fun getProviderNameByGameInfo():String{
                val className = DCContentProvider::class.simpleName
                // Depends on m_gameInfo being filled in before any provider name is needed.
                return Helper.staticFields.m_gameInfo.m_gameId +"."+ className
            }
            fun getURL():String{
                return "content://${getProviderNameByGameInfo()}/"+dbStuff.m_tableName
            }
            fun getContentUri(): Uri {
                return Uri.parse(getURL())
            }
        }
        object dbFields{
            val _key = "_key"
            val _value = "_value"
        }
        object possibleRequests{
            const val CONFIG:Int = 1
            const val CONFIG_BY_KEY:Int = 2
        }
        class DatabaseHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version){
            override fun onCreate(db: SQLiteDatabase?) {
                if(db == null) return
                db.execSQL(dbStuff.m_createDbTable)
            }
            override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
                if(db == null) return
                // An upgrade discards every stored key.
                db.execSQL(dbStuff.m_dropDbTable)
                onCreate(db)
            }
        }
    }
}
