/*
 * Shows a fixed set of photos bundled as assets in a swipeable pager; file names, titles and
 * captions come from three string arrays read at the same position. The adapter builds one viewer
 * fragment per page and keeps weak references to live ones, so the options-menu caption toggle can
 * reach every page already built. Setting a wallpaper goes through the storage permission check,
 * then copies the asset into the public Pictures area, finds or inserts its media store row and
 * offers it to an attach-data chooser, with direct WallpaperManager writes as fallbacks. Sharing
 * sends a content URI built from the same asset path that getPhotoPath produces.
 */
package com.mivorio.dev731979.app825638;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery159331_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
	
	/**
	 * Page count comes from the photo-files array alone, so the titles and captions arrays must
	 * have an entry for every position in it, because getItem reads all three at the same index.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Filled by instantiateItem and read by the captions handler in onOptionsItemSelected;
		 * weak references keep destroyed fragments from being held alive by the map.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery159331_photo_files).length;
		}
		
		@Override
		public final Fragment getItem(int position) {
			Fragment fragment = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery159331_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery159331_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery159331_photo_captions);
				if (photoFiles != null && titles != null && captions != null) {
					// Caption state and viewer config are passed when the page is built, so a page
					// created after a toggle starts with the current captionState; e.g. entry
					// "a.jpg" becomes "Gallery159331/gallery_825638_731979_159331/a.jpg", the same
					// path getPhotoPath returns.
					fragment = PhotoViewerFragment.newInstance("Gallery159331/gallery_825638_731979_159331/" + photoFiles[position], titles[position], captions[position], captionState, viewerConfig);
				}
			}
			return fragment;
		}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The base adapter hands back the fragment already held for this position when there
			// is one, which is why refreshFragment can call this to reach an existing page.
			Object fragment = super.instantiateItem(container, position);
			if (fragment != null) {
				PhotoViewerFragment v = (PhotoViewerFragment)fragment;
				WeakReference<Fragment> holder = fragments.get(position);
				if (holder != null) {
					// The old reference is cleared before it is replaced, so the map only ever
					// reaches the newest fragment for a position.
					holder.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(v));
			}
			return fragment;
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The key stays in the map after destruction; its holder now yields null, and the
			// captions loop skips it.
			WeakReference<Fragment> holder = fragments.get(position);
			if (holder != null) {
				holder.clear();
			}
		}
	}
	
	PhotoViewPager pager;
	PhotoPagerAdapter adapter;
	int currentPosition = -1;
	/**
	 * When true, onCreate opens the pager at the "index_position" extra from the launching intent.
	 */
	private boolean applyIntentIndex = true;
	/**
	 * Starts from the restriction check and gates the context menu entry, the options menu item
	 * and applyWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperRestrictions.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct wallpaper write and cleared by WallpaperReceiver after its toast,
	 * so the toast appears only for changes this screen started.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Initialized from captionsEnabled and overwritten from the "CaptionState" saved-state key in
	 * onCreate and onRestoreInstanceState.
	 */
	private boolean captionState = captionsEnabled;
	private ViewerConfig viewerConfig = null;
	/**
	 * Set to 2 by checkStoragePermission; must match the case handled in
	 * onRequestPermissionsResult.
	 */
	private int permissionRequestCode;
	
	/**
	 * Builds a file URI for a name that does not yet exist in the given directory.
	 * If displayName + postfix exists, displayName1 + postfix, displayName2 + postfix, etc. are tried in turn.
	 *
	 * @param parentDirPath the directory to place the file in
	 * @param displayName the base name of the file
	 * @param postfix the post fix for the file name (eg. .jpg)
	 * @return a file:// URI string for the unused file in the directory.
	 */
	private static String uniqueFileUri(String parentDirPath, String displayName, String postfix) {
		String name = displayName + postfix;
		int suffix = 0;
		File target = new File(parentDirPath, name);
		while (target.exists()) {
			suffix++;
			name = displayName + Integer.toString(suffix) + postfix;
			target = new File(parentDirPath, name);
		}
		// Callers turn this string back into a File through Uri.parse and getPath.
		return "file://" + parentDirPath + File.separator + name;
	}
	
	/**
	 * Copies the descriptor's stream into outFile in 8 KB chunks; an IOException from the copy or
	 * from closing either stream is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor fd, File outFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			is = new BufferedInputStream(fd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(outFile));
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Copies the asset photo at index into a subfolder of the public Pictures directory under a
	 * fresh name and asks the media scanner to index it. Returns the target URI, or null when the
	 * copy failed or there is no photo at index.
	 */
	private Uri copyImageToPictures(int index, boolean forWallpaper) {
		String assetPhotoPath = getPhotoPath(index);
		Uri outUri = null;
		File outFile = null;
		if (assetPhotoPath != "") {
			Uri photoUri = Uri.parse(assetPhotoPath);
			if (photoUri != null) {
				String photoFileName = photoUri.getLastPathSegment();
				String displayName = photoFileName;
				// The postfix runs from the last dot, e.g. "sunset.jpg" gives ".jpg".
				String filenamePostfix = photoFileName.substring(photoFileName.lastIndexOf("."));
				// For a wallpaper the base name becomes "wallpaper" with the asset's extension, so
				// repeated saves give wallpaper.jpg, wallpaper1.jpg and so on; otherwise the
				// asset's own name is kept.
				if (forWallpaper) {
					if (photoFileName != null && !"".equals(photoFileName)) {
						displayName = "wallpaper";
						filenamePostfix = photoFileName.substring(photoFileName.lastIndexOf("."));
					}
					else {
						displayName = "wallpaper";
						filenamePostfix = ".jpg";
					}
				}
				else {
					if (photoFileName == null || "".equals(photoFileName)) {
						displayName = "image";
						filenamePostfix = ".jpg";
					}
				}
				File picturesDir = null;
				// API level 8 and above use the platform's public Pictures directory; older
				// devices build the same layout under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Ringtone of Final Fantasy");
				}
				else {
					picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Ringtone of Final Fantasy");
				}
				// The result of mkdirs is not checked; if the folder is still missing, opening the
				// output file throws and the catch below returns null.
				if (!picturesDir.exists()) {
					picturesDir.mkdirs();
				}
				String photoFilename = picturesDir.getAbsolutePath();
				if (photoFilename != null) {
					photoFilename = uniqueFileUri(photoFilename, displayName, filenamePostfix);
				}
				if (photoFilename != null) {
					outUri = Uri.parse(photoFilename);
					if (outUri != null) {
						outFile = new File(outUri.getPath());
					}
				}
				if (outFile != null) {
					try {
						AssetFileDescriptor fd = getResources().getAssets().openFd(assetPhotoPath);
						copyAssetToFile(fd, outFile);
						// The scan request asks the media scanner to index the new file, which
						// applyWallpaper then looks up by path in the media store.
						sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri));
					}
					catch (IOException e) {
						e.printStackTrace();
						// Any copy failure yields null so applyWallpaper shows its failure toast.
						outUri = null;
					}
				}
			}
		}
		return outUri;
	}
	
	/**
	 * Applies the wallpaper at once when write permission is held; otherwise it requests it, after
	 * a rationale dialog when the system says one should be shown, and the wallpaper is applied
	 * from onRequestPermissionsResult once granted.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String approvalMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Only the positive button starts the request; the neutral cancel button
						// falls to default and does nothing.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery159331_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery159331_Content.this.permissionRequestCode);
							break;
						default:
						}
					}
				};
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setMessage(approvalMessage).setPositiveButton(android.R.string.ok, listener).setNeutralButton(android.R.string.cancel, listener).create().show();
			}
			else {
				// The literal 2 matches permissionRequestCode and the case in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else {
			applyWallpaper(pager.getCurrentItem());
		}
	}
	
	/**
	 * Fetches the page's fragment through the adapter and updates its caption; indexes outside the
	 * range, such as position + 1 on the last page, are ignored.
	 */
	private void refreshFragment(int index, boolean showCaption, boolean setCaption) {
		if (index >= 0 && index < adapter.getCount()) {
			PhotoViewerFragment frag = (PhotoViewerFragment)adapter.instantiateItem(pager, index);
			if (frag != null) {
				frag.updateCaption(showCaption, setCaption);
			}
		}
	}
	
	/**
	 * Listens for wallpaper-changed broadcasts between onCreate and onDestroy; it toasts only when
	 * wallpaperPending is set and then clears it, so one write gives one toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	@Override
	public final void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While a swipe is in progress, both the page leaving and the one coming in from the right
		// are brought to the current caption state.
		refreshFragment(position, captionState, false);
		refreshFragment(position + 1, captionState, false);
	}
	
	@Override
	public final void onPageSelected(int position) {
		pager.pageState = null;
		refreshFragment(position, captionState, false);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery159331_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned counterparts; any other style passes
		// through unchanged.
		int overridesResId = super.getDetailOverridesResId();
		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			overridesResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return overridesResId;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		if (position != -1) {
			// Group ids 1 and 3 match the items added in onCreateContextMenu; group 2 is consumed
			// with no action.
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					checkStoragePermission();
				}
				// Returns true even when the feature is off, so the item counts as handled.
				return true;
			case 2:
				return true;
			case 3:
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(position);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery159331_activity_title);
		// A saved state wins, defaulting to true if the key is absent; a fresh start follows
		// captionsEnabled.
		captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		viewerConfig = ViewerConfig.load(this);
		// Registered before any wallpaper action can run and unregistered in onDestroy.
		registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the display's density, e.g. 32 px at density 2.0.
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		int startIndex = -1;
		if (applyIntentIndex) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// A missing or -1 index leaves the pager on its first page; otherwise it jumps
				// there without animation.
				startIndex = bundle.getInt("index_position", -1);
			}
			if (startIndex != -1) {
				pager.setCurrentItem(startIndex, false);
			}
		}
		BannerAds.show(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// Caption and wallpaper items are dropped when their features are off; share is added
			// as an always-visible action with an icon.
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		BannerAds.show(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;
		case R.id.set_as_wallpaper:
			checkStoragePermission();
			return true;
		case R.id.captions:
			// The toggle flips the shared state; the current page is updated with setCaption true
			// and other built pages with false, while pages built later read captionState in
			// getItem.
			captionState = !captionState;
			int current = pager.getCurrentItem();
			refreshFragment(current, captionState, true);
			for (int i = 0; i < adapter.getCount(); i++) {
				// A holder cleared by destroyItem or whose fragment was collected gives null and
				// is skipped.
				Fragment f = adapter.fragments.get(i) != null ? adapter.fragments.get(i).get() : null;
				if (i != current && f != null) {
					((PhotoViewerFragment)f).updateCaption(captionState, false);
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// Only a grant of the first requested permission applies the wallpaper, using the page
			// shown when the result arrives.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyWallpaper(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Defaults to true when the key is absent, the same as onCreate.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Stored after the base class saves, under the key that onCreate and
			// onRestoreInstanceState read.
			outState.putBoolean("CaptionState", captionState);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	/**
	 * On API 9 and above, or when WallpaperSupport reports a set-as chooser, the photo is copied
	 * out, given a media store URI and offered to an attach-data chooser; if no activity handles
	 * it, an alternate setter or a direct WallpaperManager write is tried. Older devices stream
	 * the asset straight into WallpaperManager.
	 */
	private void applyWallpaper(int index) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.usesSetAsChooser()) {
				if (wallpaperEnabled) {
					String assetPhotoPath = getPhotoPath(index);
					if (assetPhotoPath != "") {
						// wallpaperEnabled is true here, so the copy is saved under the
						// "wallpaper" base name.
						Uri destinationUri = copyImageToPictures(index, wallpaperEnabled);
						if (destinationUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}
						File outFile = new File(destinationUri.getPath());
						String outFilePath = outFile.getAbsolutePath();
						// Looks for the media store row whose data column equals the copied file's
						// path; if the scan has not indexed it yet but the file exists, a row
						// holding just that path is inserted.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { outFilePath }, null);
						Uri baseUri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
							baseUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						}
						else if (outFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, outFilePath);
							baseUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						if (baseUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(baseUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Read and write grants let the chosen app open the media store URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
							}
							catch (ActivityNotFoundException activityNotFoundException) {
								if (WallpaperSupport.hasAlternateSetter()) {
									WallpaperSupport.openAlternateSetter(this);
								}
								else {
									try {
										if (assetPhotoPath != "") {
											try {
												// Set before the write so the wallpaper-changed
												// broadcast shows the success toast; reset on
												// failure so a later change made elsewhere shows
												// none.
												wallpaperPending = true;
												InputStream source = getResources().getAssets().open(assetPhotoPath);
												WallpaperManager manager = WallpaperManager.getInstance(this);
												manager.setStream(source);
												source.close();
												getActivityTitleForAnalytics();
											}
											catch (IOException e) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException nullPointerException) {
										// ignored; the wallpaper is left unchanged
									}
								}
							}
						}
					}
				}
			}
			else {
				String assetPhotoPath = getPhotoPath(index);
				if (assetPhotoPath != "") {
					try {
						wallpaperPending = true;
						InputStream source = getResources().getAssets().open(assetPhotoPath);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						manager.setStream(source);
						source.close();
						getActivityTitleForAnalytics();
					}
					catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Returns a chooser around an image/jpeg send intent whose stream is a content URI formed by
	 * appending the asset path to the provider authority, or null when sharing is off or the index
	 * has no photo.
	 */
	private Intent createShareIntent(int index) {
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			String photoPath = getPhotoPath(index);
			if (photoPath != "") {
				Uri uri = Uri.parse("content://com.mivorio.dev731979.app825638.provider.FileAssetProvider/" + photoPath);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			else {
				shareIntent = null;
			}
			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
			return shareIntent;
		}
		return null;
	}
	
	/**
	 * Returns the asset path for index under the gallery folder, or "" when index is outside the
	 * array or its entry is empty; callers treat "" as no photo.
	 */
	private String getPhotoPath(int index) {
		String photoFiles[] = getResources().getStringArray(R.array.Gallery159331_photo_files);
		if (index >= 0 && index < photoFiles.length) {
			String photoPath = photoFiles[index];
			if (!"".equals(photoPath)) {
				return "Gallery159331/gallery_825638_731979_159331/" + photoPath;
			}
		}
		return "";
	}
}
