// Stand-in for Android's media provider, Downloads collection, registered for the "media"
// authority in place of Robolectric's FakeMediaProvider (which drops the trailing "/" of
// RELATIVE_PATH and renames a .csv of type text/csv). Rows live in SQLite, contents in real files.
package app.dortetia.scan.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${MediaColumns.DISPLAY_NAME} TEXT, " +
                "${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, ${MediaColumns.IS_PENDING} INTEGER DEFAULT 0, " +
                "${MediaColumns.SIZE} INTEGER DEFAULT 0, ${MediaColumns.DATE_MODIFIED} INTEGER DEFAULT 0)"
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        row.getAsString(MediaColumns.RELATIVE_PATH)?.let { if (!it.endsWith("/")) row.put(MediaColumns.RELATIVE_PATH, "$it/") }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The selection is ignored, and only the id in the uri picks the row; Android's provider
     * honours the selection.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = ContentValues(values)
        if (row.getAsInteger(MediaColumns.IS_PENDING) == 0) {
            val file = fileOf(uri)
            row.put(MediaColumns.SIZE, file.length())
            row.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        }
        return db.update("files", row, "${MediaColumns._ID}=?", arrayOf(ContentUris.parseId(uri).toString()))
    }

    /**
     * The uri is ignored, so rows of every collection are listed; Android's provider answers only
     * for the collection queried.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query("files", projection, selection, selectionArgs, null, null, sortOrder)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        fileOf(uri).delete()
        return db.delete("files", "${MediaColumns._ID}=?", arrayOf(ContentUris.parseId(uri).toString()))
    }

    /**
     * Always null here, whereas Android's media provider reports an item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    private fun fileOf(uri: Uri) = File(context!!.cacheDir, "media/${ContentUris.parseId(uri)}")
}
