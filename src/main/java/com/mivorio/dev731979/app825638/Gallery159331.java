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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery159331 extends MivorioActivity implements ItemClickListener
{
	/* --- Inner classes --- */
	
	// Holds an individual grid entry 
	public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		private ItemClickListener listener;
		ImageView thumbnail = null;
		
		public PhotoViewHolder(View itemView, int tileSize, ItemClickListener listener)
		{
			super(itemView);
			this.listener = listener;
			itemView.setOnClickListener(this);
			// The context menu listener is attached only when at least one action is enabled.
			// Otherwise a long press opens no empty menu.
			if ((wallpaperEnabled == true) || (shareEnabled == true))
			{
				itemView.setOnCreateContextMenuListener(this);
			}
			
			thumbnail = itemView.findViewById(R.id.thumbnail);
			if (thumbnail != null)
			{
				thumbnail.setLayoutParams(new LinearLayout.LayoutParams(tileSize, tileSize));
			}
		}

		@Override public final void onClick(View v)
		{
			if (listener != null)
			{
				// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the item is
				// being laid out or removed. That value is passed on unchanged.
				int position = getAdapterPosition();
				listener.onItemClick(position);
			}
		}
		
		@Override public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			
			menu.setHeaderTitle(R.string.photo_context_menu_title);
			// The position is stored as the menu item ID, so onContextItemSelected knows which
			// photo was chosen.
			if (wallpaperEnabled == true) { menu.add(MENU_GROUP_WALLPAPER, position, Menu.NONE, R.string.photo_context_menu_wallpaper); }
			if (shareEnabled == true) { menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.photo_context_menu_share); }		
		}
	}

	// Adapter for the list of photos.
	public static final class PhotoAdapter extends RecyclerView.Adapter 
	{
		/* --- Class Properties --- */
		
		// The list of media files for the current gallery.
		String photoFiles[] = null;

		// The resources necessary for the adapter operation.
		Resources resources = null;

		// The layout inflater for creating views.
		private final LayoutInflater inflater;

		// Loads and caches images in the background.
		private ImageLoader imageLoader = null;
							
		// The click listener for responding to clicks.
		private ItemClickListener clickListener = null;
				
		// The index of the list of files for the data set.
		int photoFilesRes = R.array.Gallery159331_photo_index_files;
		
		// The size of the panel thumbnails (in pixels).
		private int thumbnailSize = 0;

		/* --- Class Methods --- */

		/**
		 * Constructor: initializes the adapter with the context
		 */
	    public PhotoAdapter(Context context, int panelThumbnailSize, ItemClickListener listener) 
	    {
	    	// Initialize local properties.
	    	inflater = LayoutInflater.from(context);
			// The loader is a shared instance, so its cache outlives this adapter.
			imageLoader = ImageLoader.getInstance(context);

			// Get the photo files for the current gallery.
	    	resources = context.getResources();
	    	photoFiles = resources.getStringArray(photoFilesRes);

	    	// Set the thumbnail size to the one declared in the parent.
	    	thumbnailSize = panelThumbnailSize;
	    	
	    	// Set up the click listener.
	    	clickListener = listener;
	    }
	    
	    /**
	     * onCreateViewHolder:  Called whenever the RecyclerView needs a viewholder to
	     * represent an item.  We inflate the view holder and return the instance.
	     */
		@Override	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return (new PhotoViewHolder(itemView, thumbnailSize, clickListener));
		}

		/**
		 * onBindViewHolder:  Called by RecyclerView to display the data at the specified
		 * position.
		 * This method is responsible for populating a given viewholder with the contents of
		 * an item in the data set.
		 */
		@Override public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) 
		{
			PhotoViewHolder panelViewHolder = (PhotoViewHolder)viewHolder;
			if (panelViewHolder != null)
			{
				if (panelViewHolder.thumbnail != null)
				{
					// This prefix must match the one used in getAssetPath, or thumbnails and
					// exported files point at different assets.
					final String path = "Gallery159331/gallery_825638_731979_159331/" + photoFiles[position];
					ImageLoadHandler handler = new ImageLoadHandler(panelViewHolder.thumbnail, path);
					
					// Set the tag on the panelThumbnail to the path.  The tag is
					// cleared once the image has been set.
					panelViewHolder.thumbnail.setTag(path);
					BitmapDrawable cachedImage = imageLoader.loadImage(path, handler);
	
					// A cached image can be shown right away.
					if (cachedImage != null) 
					{ 
						panelViewHolder.thumbnail.setImageDrawable(cachedImage); 
						panelViewHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		/**
		 * getItemCount:  Returns the number of items to display.
		 */
		@Override
		public final int getItemCount() {
			// The count comes from the index array. It is expected to line up with the photo files
			// array used by getAssetPath.
			return (photoFiles.length);
		}
	}

	// Handles events from the wallpaper service.
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * This receiver reacts to every wallpaper-changed broadcast. Only a change that follows this
	 * screen's own request, flagged by wallpaperPending, shows the success toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver 
	{
		@Override
		public final void onReceive(Context context, Intent intent) 
		{
			// Did we have a request to set the wallpaper and it succeeded?
			if (wallpaperPending == true)
			{
				// Yes. Show success message and clear the pending request.
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Clearing the flag makes later wallpaper changes made by other apps pass without
				// a toast.
				wallpaperPending = false;		        	
			}
		}
	}
	
	// The adapter and its associated layouts.
	PhotoAdapter adapter;
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/* --- Constants --- */
	
	// The context menu groups.
	static private final int MENU_GROUP_WALLPAPER = 0x01;
	static private final int MENU_GROUP_SHARE = 0x03;	

	// The index layout types.
	static private final int LAYOUT_TYPE_LIST = 0;
	static private final int LAYOUT_TYPE_GRID = 1;

	// The request code for the storage permission.
	static private final int STORAGE_REQUEST_CODE = 2;

	/* --- Class Properties --- */

	// Activity properties
	private static boolean shareEnabled = true;
	private static boolean wallpaperEnabled = !WallpaperRestrictions.isWallpaperDisabled();
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

	// The type of screen device we're running on.
	int screenType = -1;
	
	// The index of the current page.
	private int lastIndex = -1;

	// True if we're waiting for a wallpaper to be set.
	private boolean wallpaperPending = false;
	
	// The request code we set when setting the wallpaper.
	int pendingRequestCode;
	
	// The position of the wallpaper we requested.
	private int pendingPosition;
	
	// The size of the panel thumbnails (in pixels).
	private int thumbnailSize = 0;
	
	// The number of columns that fit in the window.
	private int columnCount = 0;
	
	// The index layout type
	private int layoutType = LAYOUT_TYPE_GRID;
	
	/* --- Methods --- */

	/**
	 * copyAsset()
	 * 
	 * Method to copy the contents of an asset to a file.
	 * @param sourceDescriptor
	 * @param destinationFile
	 * @throws IOException
	 */
	private static void copyAsset(AssetFileDescriptor sourceDescriptor, File destinationFile) throws IOException
	{
	     InputStream in = null;
	     OutputStream out = null;
		try
		{
			in = new BufferedInputStream(sourceDescriptor.createInputStream());
		     out = new BufferedOutputStream(new FileOutputStream(destinationFile));
		     // The copy goes through an 8 KB buffer until read returns -1 at the end of the asset.
		     byte[] buf = new byte[8192];

		    int len;
		    while((len=in.read(buf)) != -1){
		        out.write(buf, 0, len);
		    }

		}
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		}
		finally 
		{
		    // Both streams are closed even when the copy fails. A close failure is rethrown and
		    // replaces any earlier exception.
		    try 
		    {
		    	if (in != null) { in.close(); }
		    	if (out != null) { out.close(); }
		    } 
		    catch (IOException e) {
				e.printStackTrace();
				throw e;
		    }
		}
	}
	
	/**
	 * uniqueFileUri()
	 * 
	 * Returns a file URI that doesn't conflict with existing files.
	 */
	private static String uniqueFileUri(String dir, String name, String extension)
	{
		String outputName = name + extension;
		File f = new File(dir, outputName);
		int suffix = 0;
		// A numeric suffix is added until the name is free. For example, wallpaper.jpg, then
		// wallpaper1.jpg, then wallpaper2.jpg.
		while (f.exists())
		{
			suffix++;
			outputName = name + Integer.toString(suffix) + extension;
			f = new File(dir, outputName);
		}
		
		String result = "file://" + dir + File.separator + outputName;
		return (result);
	}
	
	/**
	 * exportPhotoUri() 
	 * 
	 * Exports the photo specified into the pictures folder.
	 * Returns the URI of the exported photo or null if there's a problem.
	 */
	private Uri exportPhotoUri(int position, boolean forWallpaper)
	{
		Uri result = null;
		File outputFile = null;
		
		// Get the name of the source file.
		String resName = getAssetPath(position);
		// The empty-string check relies on reference comparison with the "" returned by
		// getAssetPath when there is no file.
		if (resName != "")
		{
			// Parse the source name into a URI, and extract the extension.
			Uri fileUri = Uri.parse(resName);
			String name = "image";
			String extension = ".jpg";
			if (fileUri != null)
			{
				// Get the path from the URI.
				String itemPath = fileUri.getLastPathSegment();
				name = itemPath;
				// The extension includes the dot. For example, "a/b/photo.png" gives the name
				// "photo.png" and the extension ".png".
				int start = itemPath.lastIndexOf(".");
				extension = itemPath.substring(start);
				if (forWallpaper == true)
				{
					// For wallpaper, we keep the original extension and use the "wallpaper" name.
					if ((itemPath != null) && (!"".equals(itemPath)))
					{
						start = itemPath.lastIndexOf(".");
						extension = itemPath.substring(start);							
						// For wallpaper the base name is "wallpaper", so repeated exports become
						// wallpaper.png, wallpaper1.png, and so on.
						name = "wallpaper";
					}
					else
					{
						name = "wallpaper";
						extension = ".jpg";
					}
				}
				else
				{
					// For other uses, fall back to "image" and ".jpg" when there is no name.
					if ((itemPath == null) || ("".equals(itemPath)))
					{
						name = "image";
						extension = ".jpg";
					}
				}
			}
			else return (null);

			// Need to create the output file used for storing the file.
			File downloadDirectory = null;
			
			// Choose the appropriate folder, for the platform.
			String galleryPath = File.separator + "Ringtone of Final Fantasy";
			String targetDirectoryType = Environment.DIRECTORY_PICTURES;
			// FROYO and later resolve the public Pictures folder through the platform. Older
			// versions build the same path by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(targetDirectoryType), galleryPath);
			}
			else
			{
				downloadDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + galleryPath);
			}
						
			// Create the folder, if it doesn't exist.
			if (downloadDirectory.exists() == false)
			{
				downloadDirectory.mkdirs();
			}
			
			// Generate a unique URI.
			String uri = downloadDirectory.getAbsolutePath();
			if (uri != null)
			{
				uri = uniqueFileUri(uri, name, extension);
			}
			
			// Is the URI good?
			if (uri != null)
			{
				// Need to copy the asset to a new path and then we can set it.
				result = Uri.parse(uri);
				if (result != null)
				{
					outputFile = new File(result.getPath());
				}
			}
			else return (null);
			
			// Write the asset to the destination file
			if (outputFile != null)
			{
				try 
				{
					AssetManager mgr = getResources().getAssets();
					AssetFileDescriptor sourceDescriptor = mgr.openFd(resName);
					copyAsset(sourceDescriptor, outputFile);
					// The media scanner broadcast makes the exported file visible to gallery apps
					// and the MediaStore.
					Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					result = null;
				}
			}
		}
		
		// Did everything succeed?
		return (result);				
	}
	
	/**
	 * getAssetPath() 
	 * 
	 * Returns the path to the asset or resource name for the specified 
	 * wallpaper.
	 */
	private String getAssetPath(int position)
	{
		String resName = "";
		String [] files = getResources().getStringArray(R.array.Gallery159331_photo_files);
		
		// Only a non-empty file entry produces an asset path. Otherwise the caller receives "".
		if (!"".equals(files[position]))
		{
			resName = "Gallery159331/gallery_825638_731979_159331/" + files[position];
		}
		return (resName);
	}

	/**
	 * setAsWallpaper() 
	 * 
	 * Sets the photo as a wallpaper.
	 */
	private void setAsWallpaper(int position)
	{
		if (wallpaperEnabled == true)
		{
			// Older platforms without "set as" support get the wallpaper set directly.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) 
					&& (WallpaperSupport.usesSetAsChooser() == false))
			{
				String resName = getAssetPath(position);
				if (resName != "")
				{
					try
					{
						// Start a wallpaper set operation.
						wallpaperPending = true;
						InputStream ins = getResources().getAssets().open(resName);
						
						// Tell the system to set the wallpaper.
						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(ins);
						ins.close();
						
						// Fetch the activity title used for analytics.
						getActivityTitleForAnalytics();
					}
					catch (IOException ex)
					{
						// Cancel our wallpaper set operation if there was a failure.
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if (wallpaperEnabled == true)
			{
				String resName = getAssetPath(position);
				
				// Abort if the wallpaper path is not valid. 
				if (resName == "") { return; }
				
				// The wallpaper export is passed wallpaperEnabled, which is true at this point, so
				// the file is named "wallpaper".
				Uri fileUri = exportPhotoUri(position, wallpaperEnabled);
				if (fileUri == null)
				{
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					return;
				}
	        	File imageFile = new File(fileUri.getPath());
	        	String filePath = imageFile.getAbsolutePath();
	        	Uri imageUri = null;
	        	
	        	// If the media file exists, we get its URI.
	    		Cursor cursor = getContentResolver().query(
	                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID },
	                    MediaStore.Images.ImageColumns.DATA + "=? ",
	                    new String[] { filePath }, null);
	    		// An existing MediaStore row for the exported path is reused. Otherwise a new row
	    		// is inserted, so the attach-data intent always gets a content URI.
	    		if (cursor != null && cursor.moveToFirst()) 
	    		{
	    		    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	    		    imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	    		}
	    		else
	    		{
		        	// The image does not exist, so we create it.
	    			if (imageFile.exists()) 
	    			{
	    			    ContentValues values = new ContentValues();
	    			    values.put(MediaStore.Images.ImageColumns.DATA, filePath);
	    			    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    			}		    			
	    		}
	    		if (cursor != null)
	    		{
	    			cursor.close();
	    		}
	            
	    		// Do we have a valid URI? 
	    		if (imageUri != null)
	    		{
	    			// Yes.  Build an attach-data intent so the user can pick an
	    			// app that sets the wallpaper.
	    			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
    			    intent.setDataAndType(imageUri, "image/*");
    			    intent.putExtra("mimeType", "image/*");
	    			// The read and write grants let the chosen app open the content URI.
	    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    			Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
	    			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    			// Fetch the activity title used for analytics.
	    			getActivityTitleForAnalytics();
	    			
	    			// Start the activity to set the wallpaper.
	    			try
	    			{
	    				startActivity(chooser);
	    				return;
	    			}
	    			catch (ActivityNotFoundException exception)
	    			{
	        			// Do we have the legacy version that runs the old wallpaper?
	        			if (WallpaperSupport.hasAlternateSetter() == true)
	        			{
	            			// Yes.  Let the software handle it.
	        				WallpaperSupport.openAlternateSetter(this);
	        				return;
	        			}


	    				// Make sure we have a resource file associated with the wallpaper.
	    				try
	    				{
	    	    			if (resName == "")
	    	    			{
	    	    				return;
	    	    			}
	    	      			
	    	    			// Start a wallpaper set operation.
	    	    			wallpaperPending = true;
	    			        InputStream ins = getResources().getAssets().open(resName);
	    			        
	    			        // Tell the system to set the wallpaper.
	    			        WallpaperManager wm = WallpaperManager.getInstance(this);
	    			        wm.setStream(ins);
	    			        ins.close();
	    			        
	    			        // Fetch the activity title used for analytics.
	    					getActivityTitleForAnalytics();

	    					// We're done.
	    					return;
	    				}
	    				catch (IOException ex) 
	    				{
	    					// Cancel our wallpaper set operation if there was a failure.
	    					wallpaperPending = false;
	    			        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();		    					
	    				}
	    				catch (NullPointerException ex)
	    				{	    			
	    					// Nothing more can be done; give up quietly.
	    				}
	    			}
	    		}
			}
		}
	}

    /* (non-Javadoc)
     * @see com.mivorio.dev731979.app825638.ItemClickListener#onItemClick(int)
     */
    @Override public final void onItemClick(int position) {
		// Try to get a reference to the content activity.
		Intent intent = null;
		try
		{
			// Try to get the activity for the current layout.
			Class<?> cls = Class.forName("com.mivorio.dev731979.app825638.Gallery159331_Content");
			intent = new Intent(Gallery159331.this, cls);
			// CLEAR_TOP reuses an existing content activity in the task instead of stacking
			// copies.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);			    					
			ActivityLauncher.start(this, intent);
		}
		catch (ClassNotFoundException e)
		{
			// Class does not exist, so abort the operation.
		}
    }

    /* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override protected String getActivityTitleForAnalytics() 
	{
		return (getString(R.string.Gallery159331_activity_title));
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override protected String getActivityTypeForAnalytics() 
	{
		return ("Photo Index");
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override protected boolean getHandleCustomWindowColor() 
	{
		return (false);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#getParentClassNamesArray()
	 */
	@Override public String[] getParentClassNamesArray() 
	{
		String [] classArray = getResources().getStringArray(R.array.activity_000_classes);
		if (classArray != null)
		{
			return (classArray);
		}
		return (null);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#isDetailActivity()
	 */
	@Override protected boolean isDetailActivity() 
	{
		return (false);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#isParentReachable
	 */
	@Override protected boolean isParentReachable() 
	{
		return(parentResolver.isReachable(this, "material")); 
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#isToolbarEnabled
	 */
	@Override protected boolean isToolbarEnabled() 
	{
		return (true);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onBackPressed()
	 */
	@Override public void onBackPressed() 
	{
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int menuItemIndex = item.getItemId();
		// Context menu items use the adapter position as their item ID, set in
		// PhotoViewHolder.onCreateContextMenu. That ID is treated as the photo position below.
		if (menuItemIndex != -1)
		{
			// See which group was clicked.
	        int groupID = item.getGroupId();
	        switch (groupID)
	        {
	            case MENU_GROUP_WALLPAPER:
	            	if (wallpaperEnabled == true)
	            	{
	                    pendingRequestCode = STORAGE_REQUEST_CODE;
	                    // The position is kept in a field because the permission result arrives
	                    // later, in onRequestPermissionsResult, with no menu item attached.
	                    pendingPosition = menuItemIndex;
	                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	                            PackageManager.PERMISSION_GRANTED) 
	                    {
	                        // Should we show an explanation?
	                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
	                        {
	                            // Show an expanation to the user *asynchronously* -- don't block
	                            // this thread waiting for the user's response! After the user sees the
	                            // explanation, try again to request the permission.
	            				DialogInterface.OnClickListener onDlgClickListener = new DialogInterface.OnClickListener() {
	            		            public final void onClick(DialogInterface dialog, int button) {
	            		                switch (button) {
	            		                    case DialogInterface.BUTTON_POSITIVE:
	                                            // pendingRequestCode is read when the dialog button
	                                            // is pressed. It holds STORAGE_REQUEST_CODE, so the
	                                            // result is routed to the same handler as a direct
	                                            // request.
	                                            ActivityCompat.requestPermissions(Gallery159331.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);		            		                    	
	            		                        break;

	            		                    case DialogInterface.BUTTON_NEUTRAL:
	            		                        break;
	            		                }
	            		            }
	            		        };
	            		       
	                            final String requestMessage = getString(R.string.file_save_permission_request);
	                            new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(requestMessage).setPositiveButton(android.R.string.ok, onDlgClickListener).setNeutralButton(android.R.string.cancel, onDlgClickListener).create().show();
	                        } 
	                        else 
	                        {
	                            // No explanation needed, we can request the permission.
	                            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_REQUEST_CODE);
	                        }
	                    }
	                    else setAsWallpaper(pendingPosition);	                    
	            	}
	            	return (true);

	            // Group ID 2 is between the wallpaper (1) and share (3) groups. It is consumed so
	            // it never reaches the superclass.
	            case 2:
	            	// This group is consumed without any action.
	            	return (true);
	            	
	            case MENU_GROUP_SHARE:
	            	if (shareEnabled)
	            	{
	            		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            		shareIntent.setType("image/jpeg");
	            		String resName = getAssetPath(menuItemIndex);
	            		if (resName != "")
	            		{
	            			// The share link points the stream at the app's asset provider
	            			// instead of an exported file, so sharing writes nothing to
	            			// storage.
	            			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev731979.app825638.provider.FileAssetProvider/" + resName));        			
	        				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
	            		}
	            		else
	            		{
	            			// An entry with no asset name leaves shareIntent null, so no
	            			// chooser is started and the item is still reported as handled.
	            			shareIntent = null;
	            		}
	            		if (shareIntent != null)
	            		{
	    					startActivity(shareIntent);
	    					return (true);
	            		}
	            	}
	            	return (true);
	        }
		}
		return super.onContextItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Register to receive broadcast intents
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver is registered here and unregistered in onDestroy. The two calls must stay
		// paired, or the receiver leaks or the unregister call throws.
		registerReceiver(wallpaperReceiver, intentFilter);
		
		// Make sure we have our screen type.
		if (screenType == -1)
		{
			screenType = ScreenInfo.getScreenType(this);
		}

		// Set the toolbar title.
        setToolbarTitle(R.string.Gallery159331_activity_title);
		
		// Set up the index page, as needed.
		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null)
		{
			// Get the dimensions of the screen. 
	    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();

	    	// Calculate the number of tiles and their size.
	    	thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
	    	columnCount = display.getWidth() / thumbnailSize;
	    	// When the width does not divide evenly, a partial column is rounded up to a whole
	    	// one. For example, 1080/400 = 2.7 becomes 3 columns, and the tiles then shrink to
	    	// fit.
	    	if (columnCount < (((double)display.getWidth() / (double)thumbnailSize)))
	    	{
	    		columnCount++;
	    	}
	    	// The tile is recomputed from the final column count so the columns fill the width
	    	// exactly. For example, 1080/3 = 360 pixels, and any remainder pixels are dropped by
	    	// integer division.
	    	thumbnailSize = display.getWidth() / columnCount;
	    	
		    // use this setting to improve performance if you know that changes
		    // in content do not change the layout size of the RecyclerView
		    recyclerView.setHasFixedSize(true);

		    // layoutType is initialized to LAYOUT_TYPE_GRID and never reassigned here, so the grid
		    // branch is the one taken. Any other value falls through to the list layout.
		    switch (layoutType)
		    {
		    	// Default to a list unmless we override it.
		    	default:
		    	case LAYOUT_TYPE_LIST:
		    		layoutManager = new LinearLayoutManager(this);
		    		break;
		    		   
		    	case LAYOUT_TYPE_GRID:
		    		layoutManager = new GridLayoutManager(this, columnCount);
		    		break;
		    }
		    recyclerView.setLayoutManager(layoutManager);

		    // specify an adapter with the thumbnail size and the click listener
			adapter = new PhotoAdapter(this, thumbnailSize, this);
		    
			//Setup dividers if we're using a grid layout
			switch (layoutType)
			{
				// Spacing is added only for the grid, so the list layout keeps its rows flush.
				case LAYOUT_TYPE_GRID:
					recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
					break;
				default:
					break;
			}
			
		    // Connect the adapter to the list view.
		    recyclerView.setAdapter(adapter);
		}
				
		// Load any ads.
        BannerAds.show(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);        
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#onDelayedAdLoad()
	 */
	@Override public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		
		// Load any ads.
        BannerAds.show(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);        
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Unregister the receiver.
		unregisterReceiver(wallpaperReceiver);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#onPause()
	 */
	@Override
	protected void onPause() 
	{
		// Call the parent's onPause()
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
	    switch (requestCode) 
	    {
	        case STORAGE_REQUEST_CODE: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // permission was granted, yay! Do the
	            	// app-specific task.
	            	setAsWallpaper(pendingPosition);
	            }
	            // Returning here keeps this request code from also reaching the superclass.
	            return;
	        }
	    }

	    // Other 'case' lines to check for other permissions this app might request
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#onResume()
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override protected void onStart() 
	{
		super.onStart();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override protected void onStop() 
	{
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev731979.app825638.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.photo_index_main);
	}
}
