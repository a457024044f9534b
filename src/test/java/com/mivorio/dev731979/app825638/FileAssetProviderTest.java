/*
 * Checks that FileAssetProvider serves the app's bundled assets through content URIs. Opening a
 * URI gives the asset's bytes, a query gives one row with its display name, size and MIME type,
 * and a missing asset ends in FileNotFoundException with the URI in the message.
 */
package com.mivorio.dev731979.app825638;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
	private static final String AUTHORITY = "com.mivorio.dev731979.app825638.provider.FileAssetProvider";

	private ContentResolver resolver() {
		// Registers the provider under its authority on each call, so the resolver returned can
		// reach it.
		Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void sharedUriOpensTheAssetAndQueryDescribesIt() throws Exception {
		String path = GalleryTest.PHOTO_DIR + "photo_1.jpg";
		byte[] expected;
		try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			expected = asset.readAllBytes();
		}
		// The path after the authority is the asset path, e.g. PHOTO_DIR + "photo_1.jpg".
		Uri uri = Uri.parse(GalleryTest.PROVIDER + path);
		ContentResolver resolver = resolver();
		try (InputStream in = resolver.openAssetFileDescriptor(uri, "r").createInputStream()) {
			// Reads only as many bytes as the asset has and compares them.
			assertArrayEquals(expected, in.readNBytes(expected.length));
		}
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
			assertEquals(expected.length, cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
			assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
		}
	}

	@Test
	public void missingAssetGivesFileNotFoundWithTheUri() {
		Uri uri = Uri.parse(GalleryTest.PROVIDER + "missing.jpg");
		try {
			resolver().openAssetFileDescriptor(uri, "r");
			fail();
		}
		catch (FileNotFoundException e) {
			// The message must name the URI that was asked for.
			assertEquals("Unable to open file: " + uri, e.getMessage());
		}
	}
}
