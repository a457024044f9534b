/*
 * Drives the photo grid (Gallery159331) and the paged viewer (Gallery159331_Content) under
 * Robolectric. The tests cover thumbnails loaded through Glide, opening the viewer at a tapped
 * position, the captions toggle across recreation, share choosers, Up navigation and the wallpaper
 * flow. That flow asks for the storage permission, exports the photo to public Pictures, finds or
 * inserts a MediaStore row, then starts an attach chooser or falls back to WallpaperManager. The
 * static helpers here (await, contextItem, PHOTO_DIR, PROVIDER) are shared with the other test
 * classes.
 */
package com.mivorio.dev731979.app825638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.module.ManifestParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Asset folder that holds the photos; PROVIDER plus this folder plus a file name gives the
	 * content URI the share intents carry.
	 */
	static final String PHOTO_DIR = "Gallery159331/gallery_825638_731979_159331/";
	static final String PROVIDER = "content://com.mivorio.dev731979.app825638.provider.FileAssetProvider/";

	/** Runs the main looper until the condition holds, while background loads finish. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of idling and a 10 ms sleep, so about five seconds in all before the
		// final assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The group picks the action and the id picks the photo: contextItem(3, 2) in the grid shares
	 * photo_3.jpg, and group 1 sets the wallpaper.
	 */
	static RoboMenuItem contextItem(int group, int id) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setGroupId(group);
		return item;
	}

	private Gallery159331 startGrid() {
		return Robolectric.buildActivity(Gallery159331.class).setup().get();
	}

	private ActivityController<Gallery159331_Content> viewer(int position) {
		// "index_position" is the pager item the viewer opens at.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery159331_Content.class).putExtra("index_position", position);
		return Robolectric.buildActivity(Gallery159331_Content.class, intent).setup();
	}

	private static View page(Gallery159331_Content activity, int position) {
		// The fragment for that position, taken from the adapter's list; its view holds the title,
		// caption and photo.
		return ((PhotoViewerFragment)activity.adapter.fragments.get(position).get()).getView();
	}

	private static void assertShareChooser(Intent chooser, String photo) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.parse(PROVIDER + PHOTO_DIR + photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static Uri assertAttachChooser(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		return attach.getData();
	}

	private static File exported(String name) {
		// Exported wallpapers go to a fixed folder under the public Pictures directory.
		return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ringtone of Final Fantasy"), name);
	}

	/**
	 * The MediaStore as an app targeting Android 9 sees it: rows found and inserted by their file
	 * path. Robolectric's own fake refuses paths, as for later targets.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Paths in insertion order; a path's row id is its index plus one.
		 */
		final List<String> paths = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
			// The selection argument is the file path; e.g. a path at index 2 gives a row with id
			// 3, and an unknown path gives an empty cursor.
			if (paths.contains(args[0])) cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
			return cursor;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			// The id is the list size after the add, so the first insert gives id 1.
			return ContentUris.withAppendedId(uri, paths.size());
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static void grantStorage() {
		shadowOf((Application)RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void launcherShowsOneThumbnailPerIndexEntryUnderTitledToolbarWithoutUp() throws Exception {
		Gallery159331 grid = startGrid();
		RecyclerView recycler = grid.findViewById(R.id.recycler);
		// One grid entry per entry of the photo index array.
		int count = grid.getResources().getStringArray(R.array.Gallery159331_photo_index_files).length;
		assertEquals(count, recycler.getAdapter().getItemCount());
		// Glide loads in the background, so the looper runs until every visible thumbnail has a
		// drawable.
		await(() -> {
			for (int i = 0; i < count; i++) {
				View entry = recycler.getLayoutManager().findViewByPosition(i);
				if (entry == null || ((ImageView)entry.findViewById(R.id.thumbnail)).getDrawable() == null) return false;
			}
			return true;
		});
		ActionBar bar = grid.getSupportActionBar();
		assertEquals("Gallery", bar.getTitle().toString());
		// The grid is the top screen and shows no Up arrow.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void tapOnThumbnailOpensViewerAtThatPhoto() {
		Gallery159331 grid = startGrid();
		RecyclerView recycler = grid.findViewById(R.id.recycler);
		// Tapping entry 2 must open the viewer with the pager at item 2.
		recycler.getLayoutManager().findViewByPosition(2).performClick();
		Intent started = shadowOf(grid).getNextStartedActivity();
		assertEquals(Gallery159331_Content.class.getName(), started.getComponent().getClassName());
		Gallery159331_Content viewer = Robolectric.buildActivity(Gallery159331_Content.class, started).setup().get();
		assertEquals(2, viewer.pager.getCurrentItem());
	}

	@Test
	public void viewerPagesShowPhotoTitleAndCaptionThroughGlide() throws Exception {
		// Glide reads its module from the manifest, and the first module found must be
		// GlideConfiguration.
		assertTrue(new ManifestParser(RuntimeEnvironment.getApplication()).parse().get(0) instanceof GlideConfiguration);
		Gallery159331_Content viewer = viewer(0).get();
		// Jumps to page 1 without animation; idling lets the page be created before it is read.
		viewer.pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		View page = page(viewer, 1);
		assertEquals("Green", ((TextView)page.findViewById(R.id.title)).getText().toString());
		assertEquals("A green photo", ((TextView)page.findViewById(R.id.caption)).getText().toString());
		ImageView photo = page.findViewById(R.id.photo);
		await(() -> photo.getDrawable() != null);
	}

	@Test
	public void captionsToggleHidesLivePagesAndSurvivesRecreation() {
		ActivityController<Gallery159331_Content> controller = viewer(1);
		Gallery159331_Content viewer = controller.get();
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.captions));
		// The toggle reaches every page that is alive, not only the one shown.
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, page(viewer, i).findViewById(R.id.caption).getVisibility());
		}
		// After recreation the captions stay hidden, so the setting is kept in saved state.
		viewer = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, page(viewer, viewer.pager.getCurrentItem()).findViewById(R.id.caption).getVisibility());
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.captions));
		assertEquals(View.VISIBLE, page(viewer, 1).findViewById(R.id.caption).getVisibility());
	}

	@Test
	public void shareFromViewerMenuViewerContextMenuAndGridContextMenu() {
		Gallery159331_Content viewer = viewer(1).get();
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.share));
		assertShareChooser(shadowOf(viewer).getNextStartedActivity(), "photo_2.jpg");
		// In the viewer the page shown decides: the viewer is at page 1, so item id 0 still shares
		// photo_2.jpg.
		assertTrue(viewer.onContextItemSelected(contextItem(3, 0)));
		assertShareChooser(shadowOf(viewer).getNextStartedActivity(), "photo_2.jpg");

		Gallery159331 grid = startGrid();
		assertTrue(grid.onContextItemSelected(contextItem(3, 2)));
		assertShareChooser(shadowOf(grid).getNextStartedActivity(), "photo_3.jpg");
	}

	@Test
	public void wallpaperWithPermissionExportsPhotoAndStartsAttachChooser() throws Exception {
		grantStorage();
		LegacyMediaStore mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		Gallery159331_Content viewer = viewer(0).get();
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper));
		// No MediaStore row has the file: one is inserted and the chooser gets its URI.
		assertEquals(exported("wallpaper.jpg").getPath(), mediaStore.paths.get(0));
		// The first insert gets id 1, so the chooser receives the images URI ending in 1.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), assertAttachChooser(viewer));

		assertTrue(viewer.onContextItemSelected(contextItem(1, 0)));
		// Each export takes a new name, wallpaper.jpg then wallpaper1.jpg then wallpaper2.jpg, and
		// inserts a row for it.
		assertTrue(exported("wallpaper1.jpg").exists());
		assertEquals(2, mediaStore.paths.size());
		assertNotNull(assertAttachChooser(viewer));

		// The grid's context menu finds the row the MediaStore already has for the file.
		mediaStore.paths.add(exported("wallpaper2.jpg").getPath());
		Gallery159331 grid = startGrid();
		assertTrue(grid.onContextItemSelected(contextItem(1, 2)));
		assertTrue(exported("wallpaper2.jpg").exists());
		assertEquals(3, mediaStore.paths.size());
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"), assertAttachChooser(grid));
	}

	@Test
	public void wallpaperWithoutPermissionAsksFirstAndGoesOnOnlyAfterGrant() {
		Gallery159331 grid = startGrid();
		assertTrue(grid.onContextItemSelected(contextItem(1, 0)));
		// The wallpaper flow asks for the storage permission with request code 2.
		assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(grid).getNextStartedActivity().getAction());
		// A denial ends the flow: no chooser and no exported file.
		grid.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(grid).getNextStartedActivity());
		assertFalse(exported("wallpaper.jpg").exists());

		// When an explanation is due, the dialog comes first and its OK asks for the permission.
		Gallery159331_Content viewer = viewer(1).get();
		// With a rationale due, the menu item shows a dialog first and asks for nothing until OK
		// is pressed.
		shadowOf(viewer.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper));
		assertNull(shadowOf(viewer).getLastRequestedPermission());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(viewer).getNextStartedActivity().getAction());
		grantStorage();
		// A fresh MediaStore fake is registered before the grant, so the export that follows has a
		// provider to record its row.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		viewer.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(exported("wallpaper.jpg").exists());
		assertNotNull(assertAttachChooser(viewer));
	}

	@Test
	public void withoutChooserAppPhotoIsSetThroughWallpaperManagerAndToasted() {
		grantStorage();
		// Robolectric then refuses to start activities that nothing resolves, so the chooser
		// cannot open and the photo goes to WallpaperManager instead.
		shadowOf((Application)RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		Gallery159331_Content viewer = viewer(2).get();
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper));
		assertNotNull(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// No toast yet; it appears only when the WALLPAPER_CHANGED broadcast arrives.
		assertNull(ShadowToast.getLatestToast());
		viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upInViewerReturnsToGrid() {
		Gallery159331_Content viewer = viewer(1).get();
		ActionBar bar = viewer.getSupportActionBar();
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Up starts the grid and finishes the viewer.
		assertTrue(shadowOf(viewer).clickMenuItem(android.R.id.home));
		assertEquals(Gallery159331.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(viewer.isFinishing());
	}
}
