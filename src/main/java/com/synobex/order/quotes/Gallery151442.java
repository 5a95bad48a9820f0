/*
 * Shows the gallery's bundled asset images as a grid of square thumbnails, opens a detail screen
 * when one is tapped, and offers a long-press menu to set an image as wallpaper or share it.
 * onCreate sizes the grid columns from the display and hands that width to PhotoAdapter. Its
 * ThumbnailHolder sends taps back to onItemClick and builds the context menu, whose group id (1
 * wallpaper, 3 share) and item id (adapter position) onContextItemSelected reads. Setting a
 * wallpaper may wait on a storage permission request, keeping the position in pendingItemId.
 * wallpaperPending is shared with WallpaperReceiver so only changes started here show a success
 * toast.
 */
package com.synobex.order.quotes;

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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class Gallery151442 extends AndromoActivity implements OnItemClickListener {
	/**
	 * Static flags read by ThumbnailHolder to decide whether to attach a context menu and which
	 * entries to add; wallpaperEnabled is computed once, when the class loads.
	 */
	private static boolean wallpaperEnabled = !IntentUtils.isWallpaperDisabled();
	private static boolean shareEnabled = true;

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	private int selectedIndex = -1;
	
	/**
	 * Side length in pixels of each square thumbnail, computed in onCreate and passed to
	 * PhotoAdapter.
	 */
	private int columnWidth = 0;
	private int columnCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a single-column list.
	 */
	private int layoutType = 1;
	
	PhotoAdapter photoAdapter;
	int themeId = -1;
	/**
	 * Kept in a field so the rationale dialog's listener, which runs later, can pass the same code
	 * to requestPermissions.
	 */
	int permissionRequestCode;
		
	private static final int PERMISSION_REQUEST_CODE = 2;
	
	/**
	 * Adapter position of the image awaiting the storage permission, read again in
	 * onRequestPermissionsResult.
	 */
	private int pendingItemId;
	
	/**
	 * Set just before WallpaperManager.setStream and cleared on failure or by WallpaperReceiver,
	 * so the success toast only follows changes made here.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register broadcast receiver
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered on every create and unregistered in onDestroy; the two calls must stay paired
		// or unregisterReceiver throws.
		this.registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Resolved only if not already set, keeping any earlier value.
        if(themeId == -1)
            themeId = ThemeHelper.getActivityIndex(this);

        setToolbarTitle(R.string.Gallery151442_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Starts from a third of the shorter display side, then rounds the column count up and
			// spreads the full width over it. For a 1000x1800 display: min(333, 600) = 333, 1000 /
			// 333 = 3, 3 < 3.003 so count becomes 4, width 1000 / 4 = 250. For 1080x1920 the count
			// stays 3 and the width stays 360.
			columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / columnWidth;
			if (columnCount < display.getWidth() / (double) columnWidth) {
				columnCount += 1;
			}
			columnWidth = display.getWidth() / columnCount;
			recyclerView.setHasFixedSize(true);
			switch(layoutType) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new GridLayoutManager(this, columnCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;	
			}
			recyclerView.setLayoutManager(layoutManager);
			photoAdapter = new PhotoAdapter(this, columnWidth, this);

			if (layoutType == 1) {
				// Spacing is added only to the grid layout, not the list layout.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}

			recyclerView.setAdapter(photoAdapter);
		}
        // Runs whether or not the recycler view was found.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));


    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister broadcast receiver
		this.unregisterReceiver(this.wallpaperReceiver);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	private Uri saveToGallery(int index, boolean safeName) {
		String assetPath = getAssetPath(index);
		
		if (assetPath != "") {
			Uri assetPathUri = Uri.parse(assetPath);
			
			if (assetPathUri != null) {
				String lastSegment = assetPathUri.getLastPathSegment();
				String fileName = lastSegment;
				// The extension keeps its dot and starts at the last dot, so "q12.jpg" gives
				// ".jpg".
				String fileExtension = lastSegment.substring(lastSegment.lastIndexOf("."));
				
				if (safeName) {
					// exports as wallpaper use a fixed file name
					if (lastSegment != null && !"".equals(lastSegment)) {
						fileExtension = lastSegment.substring(lastSegment.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExtension = ".jpg";
					}
				} else if (lastSegment == null || "".equals(lastSegment)) {
					fileName = "image";
					fileExtension = ".jpg";
				}

				File dstRoot = null;
				
				// Newer SDKs ask the platform for the public Pictures directory; older ones build
				// the same path under external storage by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dstRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "New World Order Quotes");
				} else {
					dstRoot = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
							+ File.separator + "New World Order Quotes");
				}
				
				File dstFile = null;
				Uri dstUri = null;
				
				// The directory must exist before FileOutputStream can create the file inside it.
				if (!dstRoot.exists()) {
					dstRoot.mkdirs();
				}

				String filePath = dstRoot.getAbsolutePath();
				
				if (filePath != null) {
					filePath = uniqueFileName(filePath, fileName, fileExtension);
				}
				
				if (filePath != null) {
					dstUri = Uri.parse(filePath);
					
					if (dstUri != null) {
						dstFile = new File(dstUri.getPath());
					}
				}
				
				if (dstFile != null) {
					try {
						// The scan broadcast follows the copy so the media store sees the finished
						// file.
						copyStream(getResources().getAssets().openFd(assetPath), dstFile);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
					} catch (IOException e) {
						e.printStackTrace();
						// Removes any partly written file so a failed copy leaves nothing behind,
						// and the null Uri tells callers it failed.
						dstFile.delete();
						dstUri = null;
					}
				}
				
				return dstUri;
			}
		}
		return null;
	}

    /**
     * Finds the media store image row whose DATA column equals the file's absolute path and
     * returns its content Uri built from _ID. If there is no row but the file exists, it inserts a
     * row holding only the path and returns the insert's Uri. Otherwise it returns null. The
     * cursor is closed on every path.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        Uri uri = null;
        String filePath = file.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[] {filePath}, null);

        if(cursor != null && cursor.moveToFirst()){
            int colIdx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(colIdx);
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    private static String uniqueFileName(String dirName, String fileName, String fileExtension) {
        String absoluteFileName = fileName + fileExtension;
        File dstFile = new File(dirName, absoluteFileName);

        // append a counter starting at 1 until the name is free
        for (int i = 1; dstFile.exists(); i++) {
            absoluteFileName = fileName + i + fileExtension;
            dstFile = new File(dirName, absoluteFileName);
        }
        return "file://" + dirName + File.separator + absoluteFileName;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Errors are logged and rethrown so saveToGallery
     * can clean up. If closing a stream throws, that exception replaces any earlier one, as Java
     * does for exceptions thrown in finally.
     */
    private static void copyStream(AssetFileDescriptor sourceFile, File destFile) throws IOException {
		InputStream in = null;
	    OutputStream out = null;
	    
	    try {
	      byte[] buf = new byte[8192];
	      in = new BufferedInputStream(sourceFile.createInputStream());
	      out = new BufferedOutputStream(new FileOutputStream(destFile));
	 
	      int len = 0;
	      while ((len = in.read(buf)) != -1) {
	        out.write(buf, 0, len);
	      }
	    } catch (IOException e) {
	      e.printStackTrace();
	      throw e;
	    } finally {
	      try {
	        if (in != null) {
	          in.close();
	        }
	 
	        if (out != null) {
	          out.close();
	        }
	      } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	      }
	    }
  	}
	
	/**
	 * Reads the photo_files array on each call and prefixes the gallery asset folder. The index
	 * must lie within that array. An entry that compares equal to "" by reference yields an empty
	 * path, which callers check before using it.
	 */
	private String getAssetPath(int index) {
		String[] files = getResources().getStringArray(R.array.Gallery151442_photo_files);
		String path = "";
    	if (files[index] != "") {
    		path = "Gallery151442/gallery_0/" + files[index];
    	}
    	return path;
	}
	
	/**
	 * Saves the asset into Pictures, looks up its media store Uri and offers an ATTACH_DATA
	 * chooser so the user picks how to use the image. If no activity can take the chooser, it
	 * either requests storage access or sets the wallpaper directly from the asset stream.
	 */
	private void setAsPicture(int index) {
		if (!wallpaperEnabled) {
			return;
		}
		
		String assetPath = getAssetPath(index);

		if (assetPath != "") {
			// Save the image to the media store.
			Uri uri = saveToGallery(index, wallpaperEnabled);
			if (uri == null) {
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				return;
			}
			// The attach intent gets the media store content Uri, not the file path. Without one,
			// nothing further happens.
			Uri mediaUri = getMediaStoreUri(this, new File(uri.getPath()));

			if (mediaUri != null) {
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(mediaUri, "image/*");
				intent.putExtra("mimeType", "image/*");
				// Lets the chosen app read and write the image through the content Uri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// The returned title is not used here.
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Photo", "Set picture as", assetPath);
				Analytics.logSecondaryEvent("Photo", "Set picture as", null);

				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException e1) {
					
					// Reached only when no activity handles the chooser.
					if (PermissionHelper.shouldRequestStorage()) {
						PermissionHelper.requestStorage(this);
					} else {
						try {
							if (assetPath != "") {
								try {
									// signal onReceive that we have a pending wallpaper request
									wallpaperPending = true;
									InputStream stream = getResources().getAssets().open(assetPath);
									try {
										WallpaperManager.getInstance(this).setStream(stream);
									} finally {
										// Closed in finally so the asset stream is released even
										// if setStream throws.
										stream.close();
									}
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
									Analytics.logSecondaryEvent("Photo", "Set as wallpaper", null);

								} catch (IOException e2) {
									// Cleared so a later wallpaper change made elsewhere does not
									// show the success toast.
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						} catch (NullPointerException e3) {
							// no action
						}
					}
				}
			}
		}
	}
	
	/**
	 * On Gingerbread and later, or when PermissionHelper prefers the chooser, it hands off to
	 * setAsPicture. Otherwise it streams the asset straight into WallpaperManager, with the same
	 * pending flag and error toast.
	 */
	private void setAsWallpaper(int index) {
		if (!wallpaperEnabled) {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.isChooserPreferred()) {
			setAsPicture(index); // save the picture to the media store and use the ATTACH_DATA intent
			return;
		}

		String assetPath = getAssetPath(index);

		if (assetPath != "") {
			try {
				// signal onReceive that we have a pending wallpaper request
				wallpaperPending = true;
				InputStream stream = getResources().getAssets().open(assetPath);
				try {
					WallpaperManager.getInstance(this).setStream(stream);
				} finally {
					stream.close();
				}
				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
				Analytics.logSecondaryEvent("Photo", "Set as wallpaper", null);
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * An inner, non-static class, so it reads and clears the activity's wallpaperPending field;
	 * one toast per pending request.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// only report wallpaper changes requested by this activity
			if (wallpaperPending) {
				Toast
					.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
					.show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Detects when user clicks on a thumbnail in the grid
	 */
	@Override
	public final void onItemClick(int position) {
		Class<?> contentClass;
		Intent intent = null;
		
		try {
			// The detail activity is loaded by name. If the class is missing, the tap is silently
			// ignored.
			contentClass = Class.forName("com.synobex.order.quotes.Gallery151442_Content");
			
    		intent = new Intent(this, contentClass);
    		// Clears activities above an existing detail screen instead of stacking another one.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
    		// The position is passed on as the image index.
    		intent.putExtra("index_position", position);
    		ActivityLauncher.launch(this, intent);
    	}
    	catch (ClassNotFoundException e) {
    	}
	}

	/**
	 * Handles thumbnail gallery image loading and creation
	 */
	public final static class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * Binds file names from photo_index_files to square ImageViews. Positions here are the
         * indexes the activity later passes to getAssetPath, which reads photo_files.
         */
        Resources resources;
        String fileNames[];
        private final LayoutInflater inflater;
        private int thumbnailSize;
        private OnItemClickListener itemClickListener;
        private ImageLoader imageLoader = null;

        int fileArrayId = R.array.Gallery151442_photo_index_files;

       	public PhotoAdapter(Context context, int thumbnailSize, OnItemClickListener itemClickListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
			fileNames = resources.getStringArray(fileArrayId);
			this.thumbnailSize = thumbnailSize;
			this.itemClickListener = itemClickListener;
		}

		@Override
        public final int getItemCount () {
            return fileNames.length;
        }
             
        @Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // set the data in items
			ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
            if (holder != null && holder.thumbnail != null) {
            	String assetPath = "Gallery151442/gallery_0/" + fileNames[position];
				ImageLoadCallback loadCallback = new ImageLoadCallback(holder.thumbnail, assetPath);
				// The tag records which asset path the view is loading; it is cleared when the
				// loader returns a drawable at once.
				holder.thumbnail.setTag(assetPath);

				// A non-null result is shown immediately; otherwise the view is left to
				// loadCallback.
				BitmapDrawable loadedDrawable = imageLoader.load(assetPath, loadCallback);

				if (loadedDrawable != null) {
					holder.thumbnail.setImageDrawable(loadedDrawable);
					holder.thumbnail.setTag(null);
				}
            }
		}
                 
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view and use the ThumbnailHolder
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailHolder(v, this.thumbnailSize, this.itemClickListener);
		}

		/**
		 * Holds one thumbnail view. It forwards clicks to the listener and fills the long-press
		 * menu. Both use the holder's current adapter position.
		 */
		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
																					       View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private OnItemClickListener listener;

			public ThumbnailHolder(View view, int thumbnailSize, OnItemClickListener listener) {
				super(view);
				
				this.listener = listener;
				view.setOnClickListener(this);
				
				// A context menu is attached only if at least one of its actions is enabled.
				if (Gallery151442.wallpaperEnabled || Gallery151442.shareEnabled) {					
					view.setOnCreateContextMenuListener(this);
				}
				
				thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

				if (thumbnail != null) {
					// Forces each thumbnail to the square size computed from the column width.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			// handles clicks on the thumbnails
			@Override
			public final void onClick(View v) {
				if (listener != null) {
					// This can be RecyclerView.NO_POSITION during layout changes; it is passed on
					// unchanged.
					final int position = this.getAdapterPosition();
					listener.onItemClick(position);
				}
			}

			// creates the context menu for a thumbnail
			@Override
			public final void onCreateContextMenu (
					ContextMenu menu,
					View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				
				// The position becomes the menu item id, and onContextItemSelected reads it back
				// as the image index.
				final int position = this.getAdapterPosition();
				
				// create context menu for selected thumbnail
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				
				// Group ids 1 and 3 are the cases onContextItemSelected handles.
				if (Gallery151442.wallpaperEnabled)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				
				if (Gallery151442.shareEnabled)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				
			}
	    }
	}

	// Handle actions from the content context menu (e.g. wallpaper)
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the adapter position set in onCreateContextMenu.
		final int index = item.getItemId();

		// Items without a valid position go to the default handling.
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		
		case 1: // Set Wallpaper
			if (wallpaperEnabled) {
				// Check the storage permission
				permissionRequestCode = PERMISSION_REQUEST_CODE;
				// Stored before any permission request so onRequestPermissionsResult can resume
				// with the same image.
				pendingItemId = index;

				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					// When a rationale should be shown, only the dialog's OK button leads to the
					// permission request; Cancel does nothing further.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// Displays an explanation to the user *asynchronously*(why permission needed)
						String message = getString(R.string.file_save_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// After the user sees the explanation, try again to request the permission.
									ActivityCompat.requestPermissions(
											Gallery151442.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode
									);
								}
							}
						};
						new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();
					} else {
						// Directly request permission.
						ActivityCompat.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								PERMISSION_REQUEST_CODE
						);
					}
				} else {
					// Permission already granted - Perform the requested action
					setAsWallpaper(pendingItemId);
				}
			}
			return true;
		
		// Group 2 is consumed without any action.
		case 2:
			return true;
			
		case 3: // Share Photo
			if (shareEnabled) {
				Intent shareIntent = null;
				
				if (shareEnabled) {
					shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");

					// The shared stream is a content Uri made of the FileAssetProvider authority
					// followed by the asset path. The type is always declared as image/jpeg.
					String assetPath = getAssetPath(index);

					if (assetPath != "") {
						StringBuilder sb = new StringBuilder();
						shareIntent.putExtra(
								android.content.Intent.EXTRA_STREAM,
								Uri.parse(sb
										.append(
												"content://com.synobex.order.quotes.provider.FileAssetProvider/")
										.append(assetPath).toString()));
						shareIntent = android.content.Intent.createChooser(
								shareIntent, getString(R.string.share_using));
					} else {
						shareIntent = null;
					}
				}
				
				if (shareIntent != null) {
					// startActivity is skipped when the asset path was empty.
					startActivity(shareIntent);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only this activity's storage request is handled here; other codes go to the superclass.
		if (requestCode != PERMISSION_REQUEST_CODE) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result, as happens when the request is cancelled, or a denial leaves the
		// wallpaper unset without any message.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(pendingItemId);
		}
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /** Returns the class names of the parent activities */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	/** Indicates whether the parent activity is reachable **/
    @Override
    protected boolean isParentReachable() {
        // Passes the fixed "material" argument to the shared helper.
        return activityHelper.isParentReachable(this, "material");
    }
	/** Indicates whether this activity is handled as a detail page or not **/
	@Override
	protected boolean isDetailActivity() { return false; }
	/** Indicates toolbar is visible or not **/
	@Override
	protected boolean isToolbarEnabled() { return true; }
	/** Indicates whether window color is handled separately by this activity */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/** Returns a string for analytics with the activity title to use **/
	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title string the toolbar shows.
		return getString(R.string.Gallery151442_activity_title);
	}

	/** Returns the activity type used for analytics */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}
}
