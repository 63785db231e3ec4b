/*
 * Checks that MyContentProvider, set up under its authority, answers a query on the /id path with
 * a cursor whose "id" column holds the device's ANDROID_ID setting, and answers null for any other
 * path.
 */
package net.ib.mn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {

    @Test
    public void idQueryAnswersTheDeviceIdAndOtherPathsNothing() {
        Robolectric.setupContentProvider(MyContentProvider.class, "com.exodus.myloveidol.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The secure setting is written before the query, so the value read back can be compared
        // with a known string.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4");

        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor cursor = resolver.query(Uri.parse("content://com.exodus.myloveidol.provider/id"),
                null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a1b2c3d4", cursor.getString(cursor.getColumnIndexOrThrow("id")));
        }
        assertNull(resolver.query(Uri.parse("content://com.exodus.myloveidol.provider/other"),
                null, null, null, null));
    }
}
