/*
 * Shows the bundled gallery images in a swipeable pager, one fragment per entry of the photo file,
 * title and caption string arrays, and handles caption toggling, sharing and setting an image as
 * wallpaper. A wallpaper request from either menu goes through checkStoragePermission, possibly
 * via the permission result callback, into setAsWallpaper. That method either streams the asset
 * straight to WallpaperManager or hands off to setAsPicture, which copies it into a public
 * pictures folder and offers a "set as" chooser. The wallpaperPending flag is shared with a
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, that reports success.
 * Caption visibility survives recreation through the saved instance state.
 */
package com.synobex.order.quotes;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class Gallery151442_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	int selectedIndex = -1;
	/**
	 * Request code used when the rationale dialog's OK button asks for storage permission; reset
	 * to the storage code on every checkStoragePermission call.
	 */
	private int permissionRequestCode;
	private boolean restoreIndexEnabled = true;
	/**
	 * Fixed at construction from IntentUtils; when false the wallpaper menu entries are removed
	 * and every wallpaper method returns without acting.
	 */
	private boolean wallpaperEnabled = !IntentUtils.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
    /**
     * Listens for wallpaper-changed broadcasts for this activity's lifetime; registered in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Raised just before a wallpaper stream is applied, and lowered on failure or when the
     * receiver shows the success toast, so only wallpaper changes started here produce that toast.
     */
    private boolean wallpaperPending = false;

    private Uri saveToGallery (int index, boolean wallpaper)
    {
        String assetFile = getAssetPath (index);
        String assetFileName;
        String assetFileExtension;
        Uri assetUri;
        Uri imageFileUri = null;
        String imageFileName;
        String imageFileExtension;
        File galleryDir;
        String imageFilePath;

        if (assetFile != "")
        {
            assetUri = Uri.parse (assetFile);

            if (assetUri != null)
            {
                assetFileName = assetUri.getLastPathSegment ();
                // The extension keeps its dot, e.g. "cat.png" gives ".png".
                assetFileExtension = assetFileName.substring (assetFileName.lastIndexOf ("."));

                // Wallpaper copies share one base name, so repeated saves become wallpaper.png,
                // wallpaper1.png and so on through uniqueFileName.
                if (wallpaper)
                {
                    if ((assetFileName == null) || "".equals (assetFileName))
                    {
                        assetFileExtension = ".jpg";
                        imageFileName = "wallpaper";
                    } else
                    {
                        assetFileExtension = assetFileName.substring (assetFileName.lastIndexOf ("."));
                        imageFileName = "wallpaper";
                    }
                } else
                {
                    if ((assetFileName == null) || "".equals (assetFileName))
                    {
                        assetFileExtension = ".jpg";
                        imageFileName = "image";
                    } else
                    {
                        assetFileExtension = assetFileName.substring (assetFileName.lastIndexOf ("."));
                        imageFileName = assetFileName;
                    }
                }

                // From API 8 the platform resolves the public Pictures directory; older versions
                // build the same path under the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    galleryDir = new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES), File.separator + "New World Order Quotes");
                } else
                {
                    galleryDir = new File (Environment.getExternalStorageDirectory () + File.separator + "Pictures" + File.separator + "New World Order Quotes");
                }

                if (!galleryDir.exists ())
                {
                    // mkdirs also creates missing parents; its result is not checked, so a failure
                    // shows up as an IOException during the copy.
                    galleryDir.mkdirs ();
                }

                imageFilePath = galleryDir.getAbsolutePath ();
                if (imageFilePath != null)
                {
                    imageFilePath = uniqueFileName (imageFilePath, imageFileName, assetFileExtension);
                }

                if (imageFilePath != null)
                {
                    imageFileUri = Uri.parse (imageFilePath);
                    if (imageFileUri != null)
                    {
                        File imageFile = new File (imageFileUri.getPath ());
                        try
                        {
                            copyStream (getResources ().getAssets ().openFd (assetFile), imageFile);

                            // Asks the media scanner to index the new file so it shows up in
                            // gallery apps and in MediaStore queries.
                            sendBroadcast (new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri));
                        } catch (IOException e)
                        {
                            // A partial copy is deleted and null returned, so callers treat the
                            // save as failed.
                            e.printStackTrace ();
                            imageFile.delete ();
                            imageFileUri = null;
                        }
                    }
                }
            }
        }

        return imageFileUri;
    }

    /**
     * Finds the MediaStore images row whose DATA column equals the file's absolute path and
     * returns its content URI. If there is no row but the file exists, it inserts a row holding
     * just that path and returns the new URI; otherwise it returns null. The cursor is closed in
     * finally on every path.
     */
    private static Uri getMediaStoreUri (Context context, File file)
    {
        String filePath = file.getAbsolutePath ();
        Cursor cursor = null;
        int id;
        ContentValues values;
        ContentResolver cr;

        cr = context.getContentResolver ();

        cursor = cr.query (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);

        try
        {
            if ((cursor != null) && cursor.moveToFirst ())
            {
                id = cursor.getInt (cursor.getColumnIndex (MediaStore.MediaColumns._ID));
                // Example: a row with id 42 yields the external images content URI with "/42"
                // appended.
                return Uri.withAppendedPath (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf (id));
            } else if (file.exists ())
            {
                values = new ContentValues ();
                values.put (MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver ().insert (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else
            {
                return null;
            }
        } finally
        {
            if (cursor != null)
            {
                cursor.close ();
            }
        }
    }

    private static String uniqueFileName (String path, String name, String extension)
    {
        File file;
        String result;
        int num = 0;

        result = name + extension;
        file = new File (path, result);
        while (file.exists ())
        {
            num++;
            result = name + num + extension;
            file = new File (path, result);
        }

        return "file://" + path + File.separator + result;
    }

    /**
     * Gate for the wallpaper action. With WRITE_EXTERNAL_STORAGE granted it goes straight to
     * setAsWallpaper for the current page; otherwise it requests the permission, first through a
     * rationale dialog when the platform says one should be shown, and onRequestPermissionsResult
     * resumes the action after a grant.
     */
    private void checkStoragePermission ()
    {
        permissionRequestCode = PermissionHelper.STORAGE_REQUEST_CODE;

        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale (getString (R.string.file_save_permission_request), new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        // The same listener serves both dialog buttons, so only OK triggers the
                        // request and Cancel just dismisses.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            android.support.v4.app.ActivityCompat.requestPermissions (Gallery151442_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.STORAGE_REQUEST_CODE);
            }
        } else
        {
            setAsWallpaper (viewPager.getCurrentItem ());
        }
    }

    /**
     * Builds one PhotoViewerFragment per gallery entry and keeps weak references to instantiated
     * fragments, keyed by position, so the activity can update captions on live pages without
     * keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Read directly by onOptionsItemSelected; entries can hold cleared references after
         * destroyItem, so every get() must be null-checked.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<> ();

        public PhotoPagerAdapter (FragmentManager fm)
        {
            super (fm);
        }

        @Override
        public final void destroyItem (ViewGroup container, int position, Object object)
        {
            super.destroyItem (container, position, object);
            // The reference is cleared but the map entry stays in place.
            WeakReference<Fragment> ref = fragmentRefs.get (position);
            if (ref != null)
            {
                ref.clear ();
            }
        }

        @Override
        public final int getCount ()
        {
            final Resources rsrc = getResources ();
            // The page count follows the file-name array; the title and caption arrays are indexed
            // by the same position, so they must be at least as long.
            return rsrc.getStringArray (R.array.Gallery151442_photo_files).length;
        }

        @Override
        public final Fragment getItem (int position)
        {
            Resources rsrc = getResources ();
            String[] fileNames;
            String[] titles;
            String[] captions;
            String assetPath;
            String title;
            String caption;
            Fragment fragment;

            if (rsrc != null)
            {
                fileNames = rsrc.getStringArray (R.array.Gallery151442_photo_files);
                titles = rsrc.getStringArray (R.array.Gallery151442_photo_titles);
                captions = rsrc.getStringArray (R.array.Gallery151442_photo_captions);

                if ((fileNames != null) && (titles != null) && (captions != null))
                {
                    // Same folder-plus-file-name form that getAssetPath builds.
                    assetPath = "Gallery151442/gallery_0/" + fileNames[position];
                    title = titles[position];
                    caption = captions[position];

                    // Passes the activity's current caption state, so a newly created page matches
                    // the toggle.
                    fragment = PhotoViewerFragment.newInstance (assetPath, title, caption, captionsVisible, imageLoader);
                    return fragment;
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem (ViewGroup container, int position)
        {
            // The superclass returns the fragment it already holds for this position when there is
            // one, otherwise it creates one through getItem; refreshFragment relies on this to
            // look up a page.
            Object object = super.instantiateItem (container, position);

            if (object != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> ref = fragmentRefs.get (position);

                if (ref != null)
                {
                    ref.clear ();
                }

                // Replaces any earlier reference for the position with one to the fragment now in
                // use.
                fragmentRefs.put (position, new WeakReference<> (fragment));
            }
            return object;
        }
    }

    /**
     * Sets caption visibility on the page at position, ignoring positions outside 0..count-1;
     * onPageScrolled passes position+1, which is out of range on the last page.
     */
    private void refreshFragment (int position, boolean captionsVisible, boolean animate)
    {
        if ((position >= 0) && (position < pagerAdapter.getCount ()))
        {
            PhotoViewerFragment viewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem (viewPager, position);
            if (viewerFragment != null)
            {
                viewerFragment.setCaptionVisible (captionsVisible, animate);
            }
        }
    }

    /**
     * Copies the asset's bytes into destination in 8 KB chunks, creating or overwriting the file.
     * Errors are logged and rethrown so saveToGallery can delete the partial file, and both
     * streams are closed in finally, input first.
     */
    private static void copyStream (AssetFileDescriptor inputStream, File destination) throws IOException
    {
        OutputStream out = null;
        InputStream in = null;
        byte[] buffer;
        int read;

        try
        {
            in = new BufferedInputStream (inputStream.createInputStream ());
            out = new BufferedOutputStream (new FileOutputStream (destination));

            buffer = new byte[8192];
            read = 0;

            // read returns -1 at end of stream, and only the bytes actually read are written.
            while ((read = in.read (buffer)) != -1)
            {
                out.write (buffer, 0, read);
            }

        } catch (IOException e)
        {
            e.printStackTrace ();
            throw e;
        } finally
        {
            try
            {
                if (in != null)
                {
                    in.close ();
                }
                if (out != null)
                {
                    out.close ();
                }
            } catch (IOException e)
            {
                e.printStackTrace ();
                throw e;
            }
        }
    }

    private void showPermissionRationale (String message, android.content.DialogInterface.OnClickListener listener)
    {
        // OK and Cancel both go to listener, which tells them apart by its which argument.
        new AlertDialog.Builder (this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show ();
    }

    /**
     * Copies the asset into the app's private files directory and returns an ACTION_SEND intent
     * carrying a file-provider content URI with read permission granted. Returns null when sharing
     * is off, when the position has no asset, or when any step throws.
     */
    private Intent buildShareIntent (int position)
    {
        if (shareEnabled)
        {
            Intent intent = new Intent (Intent.ACTION_SEND);
            intent.setType ("image/*");

            String assetPath = getAssetPath (position);
            if (assetPath != "")
            {
                final String extension = assetPath.substring (assetPath.lastIndexOf ("."));
                // A millisecond timestamp name such as <millis>.jpg keeps the original extension
                // and keeps successive shares from overwriting each other.
                final String filename = System.currentTimeMillis () + extension;
                final File file = new File (this.getFilesDir (), filename);
                try (InputStream stream = this.getAssets ().open (assetPath); FileOutputStream outputStream = new FileOutputStream (file))
                {
                    byte[] buffer = new byte[1024];
                    int length = 0;

                    // Loops until read reports no bytes; try-with-resources closes both streams
                    // before the intent is returned.
                    while ((length = stream.read (buffer, 0, buffer.length)) > 0)
                    {
                        outputStream.write (buffer, 0, length);
                    }

                    // The authority is the package name plus ".provider", which has to match a
                    // provider declared for this app.
                    Uri imageUri = FileProviderWrapper.getUriForFile (getApplicationContext (), getPackageName () + ".provider", file);

                    intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra (Intent.EXTRA_STREAM, imageUri);

                    return intent;
                } catch (final Exception e)
                {
                    return null;
                }
            }
            return null;
        } else
        {
            return null;
        }
    }

    /**
     * Wraps the share intent in a chooser titled from resources; yields null whenever
     * buildShareIntent does.
     */
    private Intent createShareChooser (int position)
    {
        if (shareEnabled)
        {
            Intent result = buildShareIntent (position);
            if (result != null)
            {
                return Intent.createChooser (result, getString (R.string.share_using));
            } else
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns "" for positions outside the file-name array, otherwise the asset path under the
     * gallery folder; callers test for "" before opening anything.
     */
    private String getAssetPath (int position)
    {
        final Resources rsrc = getResources ();
        final String[] fileNames = rsrc.getStringArray (R.array.Gallery151442_photo_files);

        if ((position < 0) || (position >= fileNames.length))
        {
            return "";
        } else if (fileNames[position] == "")
        {
            return "";
        } else
        {
            return "Gallery151442/gallery_0/" + fileNames[position];
        }
    }

	/**
	 * Does nothing when wallpaper support is off or the position has no asset. On the direct path
	 * the asset is streamed to WallpaperManager and an event logged; an IOException lowers the
	 * pending flag and shows a failure toast instead.
	 */
	private void setAsWallpaper (int position)
    {
        if (wallpaperEnabled)
        {
            // Old devices set the wallpaper directly; everything else goes through the "set as" chooser.
            final boolean setDirectly = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !PermissionHelper.isChooserPreferred ();

            if (!setDirectly)
            {
                setAsPicture (position);
            } else
            {
                String path = getAssetPath (position);
                InputStream stream;

                if (path != "")
                {
                    try
                    {
                        // Raised before setStream so the wallpaper-changed broadcast that follows
                        // finds it set.
                        wallpaperPending = true;
                        stream = getResources ().getAssets ().open (path);
                        try
                        {
                            WallpaperManager.getInstance (this).setStream (stream);
                        } finally
                        {
                            // Closed in finally so the asset stream is released even when
                            // setStream throws.
                            stream.close ();
                        }
                        getActivityTitleForAnalytics ();
                        Analytics.trackEvent (getActivityTypeForAnalytics (), "Set as wallpaper", path);
                        Analytics.logSecondaryEvent (getActivityTypeForAnalytics (), "Set as wallpaper", null);
                    } catch (final IOException e)
                    {
                        wallpaperPending = false;
                        Toast.makeText (Gallery151442_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show ();
                    }
                }
            }
        }
    }

    /**
     * Saves a copy, resolves its MediaStore content URI and offers an ACTION_ATTACH_DATA ("set
     * as") chooser. A failed copy shows the failure toast; nothing happens when no URI can be
     * resolved.
     */
    private void setAsPicture (int position)
    {
        if (wallpaperEnabled)
        {
            String path = getAssetPath (position);
            InputStream stream;

            if (path != "")
            {
                // wallpaperEnabled is true on this path, so the copy is always named from
                // "wallpaper".
                Uri contentUri = saveToGallery (position, wallpaperEnabled);
                if (contentUri == null)
                {
                    Toast.makeText (Gallery151442_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show ();
                    return;
                }

                Uri uri = getMediaStoreUri (this, new File (contentUri.getPath ()));
                if (uri != null)
                {
                    Intent intent = new Intent (Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType (uri, "image/*");
                    intent.putExtra ("mimeType", "image/*");
                    // Lets the chosen app read and write the content URI.
                    intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser (intent, getString (R.string.set_as_chooser_title));
                    chooser.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics ();
                    Analytics.trackEvent (getActivityTypeForAnalytics (), "Set picture as", path);
                    Analytics.logSecondaryEvent (getActivityTypeForAnalytics (), "Set picture as", null);

                    try
                    {
                        // When no app can handle the chooser, the fallback either asks for storage
                        // permission or runs the same direct WallpaperManager path as
                        // setAsWallpaper.
                        startActivity (chooser);
                    } catch (final ActivityNotFoundException e)
                    {
                        if (PermissionHelper.shouldRequestStorage ())
                        {
                            PermissionHelper.requestStorage (this);
                        } else
                        {
                            try
                            {
                                if (path != "")
                                {
                                    try
                                    {
                                        wallpaperPending = true;
                                        stream = getResources ().getAssets ().open (path);
                                        try
                                        {
                                            WallpaperManager.getInstance (this).setStream (stream);
                                        } finally
                                        {
                                            stream.close ();
                                        }
                                        getActivityTitleForAnalytics ();
                                        Analytics.trackEvent (getActivityTypeForAnalytics (), "Set as wallpaper", path);
                                        Analytics.logSecondaryEvent (getActivityTypeForAnalytics (), "Set as wallpaper", null);
                                    } catch (final IOException e2)
                                    {
                                        wallpaperPending = false;
                                        Toast.makeText (Gallery151442_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show ();
                                    }
                                }
                            } catch (NullPointerException e2)
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts from captionsEnabled and is reset in onCreate; passed to every new fragment and
     * flipped by the captions menu item.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Assigned in onCreate before the pager adapter exists, so getItem hands fragments a loaded
     * instance.
     */
    private ImageLoader imageLoader = null;

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString (R.string.Gallery151442_activity_title);
    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share; group 2
     * is consumed without any action.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int index = viewPager.getCurrentItem ();
        Intent shareIntent;

        if (index == -1)
        {
            return super.onContextItemSelected (item);
        }

        switch (item.getGroupId ())
        {
            case 1:
                if (wallpaperEnabled)
                {
                    checkStoragePermission ();
                }
                return true;

            case 2:
                return true;

            case 3:
                if (shareEnabled)
                {
                    shareIntent = createShareChooser (index);
                    if (shareIntent != null)
                    {
                        startActivity (shareIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected (item);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable ()
    {
        return activityHelper.isParentReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts; any other style passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId ()
    {
        int result = super.getDetailOverridesResId ();

        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage)
        {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

	@Override
	public void onBackPressed() 
	{
        super.onBackPressed();
	}
	
	/**
	 * Order matters: caption state and imageLoader are set before the adapter is created because
	 * getItem reads both. The receiver registered here pairs with unregisterReceiver in onDestroy.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate (savedInstanceState);

        setToolbarTitle (R.string.Gallery151442_activity_title);

        if (savedInstanceState != null)
        {
            // A missing key defaults to captions visible.
            captionsVisible = savedInstanceState.getBoolean ("CaptionState", true);
        } else
        {
            captionsVisible = captionsEnabled;
        }

        imageLoader = ImageLoader.getInstance (Gallery151442_Content.this);

        IntentFilter filter = new IntentFilter (Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver (wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter (getSupportFragmentManager ());
        viewPager = (PhotoViewPager) findViewById (R.id.pager);
        // Converts a 16dp page gap to pixels for the display density, e.g. 32 px at density 2.0.
        viewPager.setPageMargin ((int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 16F, getResources ().getDisplayMetrics ()));
        viewPager.setAdapter (pagerAdapter);
        viewPager.setOnPageChangeListener (this);

        // Opens at the page passed in the "index_position" extra, without animation; -1 or no
        // extras leaves the pager on its first page.
        if (restoreIndexEnabled)
        {
            int index = -1;
            Intent intent = getIntent ();
            Bundle extras = intent.getExtras ();
            if (extras != null)
            {
                index = extras.getInt ("index_position", -1);
            }

            if (index != -1)
            {
                viewPager.setCurrentItem (index, false);
            }
        }

        // onDelayedAdLoad repeats this same load into the same container.
        AdLoader.loadAd (Gallery151442_Content.this, (LinearLayout) findViewById (R.id.contentAdLayout), AdConfig.AdPlacement.UP);
	}

    /**
     * Group ids chosen here are the ones onContextItemSelected switches on; disabled features get
     * no entry.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu (menu, v, menuInfo);

        menu.setHeaderTitle (R.string.photo_context_menu_title);

        if (wallpaperEnabled)
        {
            menu.add (1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled)
        {
            menu.add (3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes inflated items for disabled features, then adds the share action in code, always
     * shown in the toolbar with the share icon.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuItem item;

        getMenuInflater ().inflate (R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            if (!captionsEnabled)
            {
                menu.removeItem (R.id.captions);
            }

            if (!wallpaperEnabled)
            {
                menu.removeItem (R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled)
        {
            item = menu.add (0, R.id.share, 0, R.string.options_menu_share);
            if (item != null)
            {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad ();
        AdLoader.loadAd (Gallery151442_Content.this, (LinearLayout) findViewById (R.id.contentAdLayout), AdConfig.AdPlacement.UP);
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
        // Unregisters the receiver registered in onCreate, pairing one registration with one
        // removal per activity instance.
        unregisterReceiver (wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int index = viewPager.getCurrentItem ();

        switch (item.getItemId ())
        {
            // Animates the change only on the current page; other live pages found through the
            // adapter's weak references are updated without animation.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                refreshFragment (index, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount (); i++)
                {
                    // Yields null for positions whose fragment was never created or has since been
                    // destroyed.
                    PhotoViewerFragment fragment = (PhotoViewerFragment) (pagerAdapter.fragmentRefs.get (i) != null ? pagerAdapter.fragmentRefs.get (i).get () : null);

                    if (i != index)
                    {
                        if (fragment != null)
                        {
                            fragment.setCaptionVisible (captionsVisible, false);
                        }
                    }
                }
                return true;

            case R.id.share:
                Intent chooser = createShareChooser (index);
                if (chooser != null)
                {
                    startActivity (chooser);
                }
                return true;

            case R.id.set_as_wallpaper:
                // The item is removed from the menu when wallpaper is disabled, and setAsWallpaper
                // checks the flag again.
                checkStoragePermission ();
                return true;

            default:
                return super.onOptionsItemSelected (item);
        }
    }

    @Override
    public void onPageScrollStateChanged (int state) { }

    /**
     * While swiping, both the page leaving (position) and the one entering (position+1) get the
     * current caption state, so a page created mid-swipe shows captions correctly.
     */
    @Override
    public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
    {
        refreshFragment (position, captionsVisible, false);
        refreshFragment (position + 1, captionsVisible, false);
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
    }

    @Override
    public void onPageSelected (int position)
    {
        viewPager.d = null;
        // Reapplies the caption state to the newly selected page.
        refreshFragment (position, captionsVisible, false);
    }

    /**
     * Resumes the wallpaper action after a granted storage request; a denial or an empty result
     * array does nothing, and other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PermissionHelper.STORAGE_REQUEST_CODE)
        {
            if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
            {
                setAsWallpaper (viewPager.getCurrentItem ());
            }
        } else
        {
            super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        // Reads the caption state again, defaulting to visible, before the superclass restores the
        // view hierarchy.
        if (savedInstanceState != null)
        {
            captionsVisible = savedInstanceState.getBoolean ("CaptionState", true);
        }

        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        super.onSaveInstanceState (savedInstanceState);
        if (savedInstanceState != null)
        {
            // Stored under "CaptionState", the key that onCreate and onRestoreInstanceState read.
            savedInstanceState.putBoolean ("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart ()
    {
        super.onStart ();
    }

    @Override
    public void onStop ()
    {
        super.onStop ();
    }

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    /**
     * Runs on every wallpaper change while registered but toasts only when this activity started
     * the change, then lowers the flag so one change gives one toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText (context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show ();
                wallpaperPending = false;
            }
        }
    }

	/**
	 * Supplies the layout from which onCreate looks up the pager and the ad container.
	 */
	@Override 
	protected void setContentView () 
	{ 
		setContentView (R.layout.photo_main);		
	}
	
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper ();
}
