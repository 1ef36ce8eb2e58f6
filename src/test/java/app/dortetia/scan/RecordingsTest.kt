/*
 * Tests saving, listing and reading CSV recordings through AndroidElmBridge against
 * MediaStoreStandIn, which is registered in place of the media provider. Saved files are expected
 * under Downloads/DorteTia, and only obd-live-data-N.csv names count as recordings.
 */
package app.dortetia.scan

import app.dortetia.scan.standin.MediaStoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @Before
    fun start() {
        // The provider is registered before the activity is built, so every media call the bridge
        // makes reaches MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun savedRecordingsAreListedNewestFirstAndReadBack() {
        val first = "time,rpm\n0,800\n"
        val second = "time,rpm\n0,810\n1,2400\n"
        assertEquals("Downloads/DorteTia/obd-live-data-1.csv", AndroidElmBridge.saveRecordingCsv("obd-live-data-1.csv", first))
        Thread.sleep(1_100) // DATE_MODIFIED counts seconds
        assertEquals("Downloads/DorteTia/obd-live-data-2.csv", AndroidElmBridge.saveRecordingCsv("obd-live-data-2.csv", second))
        // notes.csv is saved but is not a recording, so the list below holds two entries, not
        // three.
        assertEquals("Downloads/DorteTia/notes.csv", AndroidElmBridge.saveRecordingCsv("notes.csv", "not a recording"))

        val recordings = JSONObject(AndroidElmBridge.listRecordingsJson()).getJSONArray("recordings")
        assertEquals(2, recordings.length())
        val newest = recordings.getJSONObject(0)
        val oldest = recordings.getJSONObject(1)
        assertEquals("obd-live-data-2.csv", newest.getString("name"))
        // The size is in bytes, and the text is ASCII, so it equals the string length.
        assertEquals(second.length.toLong(), newest.getLong("size"))
        assertEquals("obd-live-data-1.csv", oldest.getString("name"))
        assertTrue(newest.getLong("modified") > oldest.getLong("modified"))
        assertEquals(first, AndroidElmBridge.readRecordingCsv("obd-live-data-1.csv"))
    }

    @Test
    fun badNamesAndMissingRecordingsAreRefused() {
        assertEquals("ERROR: Invalid CSV filename.", AndroidElmBridge.saveRecordingCsv("obd-live-data-1.txt", "x"))
        // A name with a slash and a trailing space is refused in the same way as a wrong
        // extension.
        assertEquals("ERROR: Invalid CSV filename.", AndroidElmBridge.saveRecordingCsv("Download/ ", "x"))
        // notes.csv is refused for its name alone, while a well-formed name that is absent gets
        // its own not-found message.
        assertEquals("ERROR: Invalid recording filename.", AndroidElmBridge.readRecordingCsv("notes.csv"))
        assertEquals("ERROR: Recording 'obd-live-data-9.csv' was not found.", AndroidElmBridge.readRecordingCsv("obd-live-data-9.csv"))
    }
}
