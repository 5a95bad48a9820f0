/*
 * Drives the photo grid and the viewer under Robolectric against four bundled photos, checking
 * what each screen shows and what its menus start. A fake media store is registered under the
 * media authority before each test. It records inserted file paths, so the wallpaper tests can
 * follow a set-as intent back to the copied file. Images load on the AsyncTask pool, so every step
 * that builds or changes a screen is followed by settle, which runs the main looper until that
 * pool is idle.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The photo grid (Gallery151442) and the photo viewer (Gallery151442_Content). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * The colour of the top-left pixel of photo1.png to photo4.png, in order. Index i belongs to
	 * photo i+1 and to grid cell and viewer page i.
	 */
	private static final int[] COLOURS = { 0xFFD32F2F, 0xFF388E3C, 0xFF1976D2, 0xFFFBC02D };
	private static final String PHOTOS = "Gallery151442/gallery_0/";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/** The media store as the app (target SDK 28, legacy storage) sees it: rows by file path. */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * A row's id is its list position plus one. The list is static so the tests can read it,
		 * and onCreate clears it when the provider is set up again before each test.
		 */
		static final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			paths.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
			// Treats the first selection argument as a file path and answers with its id when that
			// path was inserted, or with no row otherwise. Null arguments throw.
			if (paths.contains(args[0])) {
				cursor.addRow(new Object[] { paths.indexOf(args[0]) + 1 });
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids start at 1, and a path inserted twice gets a second row and id.
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			return ContentUris.withAppendedId(uri, paths.size());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaStore() {
		// Registering under media puts this provider where the app's media-store calls go.
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
	}

	/** Runs the UI thread, frames included, until the images have loaded in the background. */
	private static void settle() throws InterruptedException {
		ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Runs at least ten rounds, then keeps going until the pool has no running or queued task.
		// Each round moves the main looper's clock 20 ms, running anything due, and sleeps 5 ms
		// for the background threads. A task that never ends keeps it looping.
		for (int i = 0; i < 10 || loads.getActiveCount() > 0 || !loads.getQueue().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		// One more round delivers the result that the last background task posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static int colourOf(View image) {
		// Assumes the ImageView holds a BitmapDrawable; anything else throws ClassCastException.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until the end of the stream and then closes it, so callers must
		// not reuse the stream.
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	private static byte[] photo(String file) throws Exception {
		return read(RuntimeEnvironment.getApplication().getAssets().open(PHOTOS + file));
	}

	private static Gallery151442 openGrid() throws Exception {
		Gallery151442 grid = Robolectric.buildActivity(Gallery151442.class).setup().get();
		settle();
		return grid;
	}

	private static View cell(Gallery151442 grid, int position) {
		// Only a cell the recycler has laid out has a holder. Any other position gives null, and
		// this throws.
		return ((RecyclerView) grid.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static ActivityController<Gallery151442_Content> viewer(int index) throws Exception {
		// index_position selects the page the viewer opens on.
		ActivityController<Gallery151442_Content> controller = Robolectric.buildActivity(Gallery151442_Content.class,
				new Intent(RuntimeEnvironment.getApplication(), Gallery151442_Content.class).putExtra("index_position", index)).setup();
		settle();
		return controller;
	}

	private static View page(Gallery151442_Content viewer, int index) {
		return viewer.pagerAdapter.fragmentRefs.get(index).get().getView();
	}

	/** Long-presses the view and picks the item of the given group, as the context menu does. */
	private static void longPress(android.app.Activity activity, View view, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Group 1 is set as wallpaper and group 3 is share, as the menu tests below show.
			if (menu.getItem(i).getGroupId() == group) {
				// Sent as a context-menu selection, the item goes through the activity's
				// context-menu handling.
				activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
				return;
			}
		}
		fail("no item of group " + group);
	}

	/** The intent inside the chooser the activity started last. */
	private static Intent chosen(android.app.Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call reads the next one.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The "set as" intent carries the media store row of a copy of the photo in Pictures. */
	private static File assertSetAs(Intent setAs, String file) throws Exception {
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals("image/*", setAs.getType());
		// The uri's id minus one indexes the fake store's path list.
		File copy = new File(LegacyMediaStore.paths.get((int) ContentUris.parseId(setAs.getData()) - 1));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "New World Order Quotes"), copy.getParentFile());
		assertArrayEquals(photo(file), read(new FileInputStream(copy)));
		return copy;
	}

	@Test
	public void gridShowsEachPhotoAndTapOpensTheViewerOnIt() throws Exception {
		Gallery151442 grid = openGrid();
		assertEquals("Photos", grid.getSupportActionBar().getTitle());
		// The grid's adapter holds exactly the four bundled photos, and each cell shows its
		// photo's colour.
		assertEquals(4, ((RecyclerView) grid.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(COLOURS[i], colourOf(cell(grid, i).findViewById(R.id.thumbnail)));
		}

		// Tapping the third cell must start the viewer on position 2. The started intent is handed
		// to a new viewer to check this.
		cell(grid, 2).performClick();
		Intent started = shadowOf(grid).getNextStartedActivity();
		Gallery151442_Content viewer = Robolectric.buildActivity(Gallery151442_Content.class, started).setup().get();
		settle();
		assertEquals(2, viewer.viewPager.getCurrentItem());
		View page = page(viewer, 2);
		assertEquals(COLOURS[2], colourOf(page.findViewById(R.id.image)));
		assertEquals("Blue", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("A plain blue placeholder photo.", ((TextView) page.findViewById(R.id.caption)).getText().toString());
	}

	@Test
	public void viewerSwipesToTheNextPhotoAndTheCaptionsItemTogglesTheCaption() throws Exception {
		Gallery151442_Content viewer = viewer(1).get();
		PhotoViewPager pager = viewer.viewPager;
		long t = SystemClock.uptimeMillis();
		int width = pager.getWidth(), y = pager.getHeight() / 2;
		// A drag from 90% to 10% of the width in 90 ms, in eight steps of 10%, must carry the
		// pager from page 1 to page 2.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, width * (0.9f - 0.1f * i), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
		settle();
		// the draws of the next frames: the pager reaches the page, then ends its scroll
		pager.computeScroll();
		pager.computeScroll();
		settle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(COLOURS[2], colourOf(page(viewer, 2).findViewById(R.id.image)));

		View caption = page(viewer, 2).findViewById(R.id.caption_panel);
		assertTrue(caption.isShown());
		// The captions item hides the panel on every page, the next page's panel included, and a
		// second click brings it back.
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertFalse(caption.isShown());
		assertFalse(page(viewer, 3).findViewById(R.id.caption_panel).isShown());
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertTrue(caption.isShown());
	}

	@Test
	public void shareFromTheGridSendsTheAssetProvidersUriWhichOpensAndQueriesThePhoto() throws Exception {
		Gallery151442 grid = openGrid();
		// Group 3 on the second cell shares photo2.png. The uri's path is the asset path under the
		// asset provider's authority.
		longPress(grid, cell(grid, 1), 3);
		Intent send = chosen(grid);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.synobex.order.quotes.provider.FileAssetProvider/" + PHOTOS + "photo2.png", uri.toString());
		// The provider streams the asset, and its query row reports the name and the byte size.
		assertArrayEquals(photo("photo2.png"), read(grid.getContentResolver().openInputStream(uri)));
		Cursor row = grid.getContentResolver().query(uri, null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("photo2.png", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(photo("photo2.png").length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));

		Uri missing = Uri.parse("content://com.synobex.order.quotes.provider.FileAssetProvider/" + PHOTOS + "none.png");
		try {
			grid.getContentResolver().openInputStream(missing);
			fail();
		} catch (FileNotFoundException e) {
			// A missing asset fails with a FileNotFoundException that names the uri.
			assertEquals("Unable to open file: " + missing, e.getMessage());
		}
		// with no size known, the row leaves the size column out
		row = grid.getContentResolver().query(missing, null, null, null, null);
		assertEquals(-1, row.getColumnIndex(OpenableColumns.SIZE));
	}

	@Test
	public void shareFromTheViewerSendsItsCopyOfThePhotoThroughTheFileProvider() throws Exception {
		Gallery151442_Content viewer = viewer(3).get();
		shadowOf(viewer).clickMenuItem(R.id.share);
		Intent send = chosen(viewer);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Unlike the grid, the viewer shares through the app's own file provider and must grant
		// read access to the receiving app.
		assertEquals("com.synobex.order.quotes.provider", uri.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(photo("photo4.png"), read(viewer.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void wallpaperFromTheViewerMenuAsksForStorageThenOffersTheCopyToSetAs() throws Exception {
		Gallery151442_Content viewer = viewer(0).get();
		shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
		// Without storage permission, the menu item first asks for it. The chooser comes only once
		// the result is delivered as granted.
		ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		// Popping the permission screen's intent leaves the chooser as the next started activity.
		shadowOf(viewer).getNextStartedActivity(); // the system's permission screen

		shadowOf(viewer.getApplication()).grantPermissions(STORAGE);
		viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The first copy in the folder is named wallpaper.png.
		assertEquals("wallpaper.png", assertSetAs(chosen(viewer), "photo1.png").getName());
	}

	@Test
	public void wallpaperFromTheGridLongPressWithStorageGrantedOffersTheCopyToSetAs() throws Exception {
		// Granted before the grid opens, so the long press goes straight to the copy and the
		// chooser.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		Gallery151442 grid = openGrid();
		longPress(grid, cell(grid, 2), 1);
		assertEquals("wallpaper.png", assertSetAs(chosen(grid), "photo3.png").getName());
		// a second copy takes the next free name
		longPress(grid, cell(grid, 3), 1);
		assertEquals("wallpaper1.png", assertSetAs(chosen(grid), "photo4.png").getName());
	}

	@Test
	public void storageRationaleRequestsOnOkOnlyAndADenialSetsNothing() throws Exception {
		Gallery151442 grid = openGrid();
		// With a rationale due, the long press shows a dialog first. Its negative button requests
		// nothing, and its positive button requests the permission.
		shadowOf(grid.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		longPress(grid, cell(grid, 0), 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertNull(shadowOf(grid).getLastRequestedPermission());

		longPress(grid, cell(grid, 0), 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		ShadowActivity.PermissionsRequest request = shadowOf(grid).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		shadowOf(grid).getNextStartedActivity(); // the system's permission screen

		// A denial starts nothing and writes no media-store row.
		grid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(grid).getNextStartedActivity());
		assertTrue(LegacyMediaStore.paths.isEmpty());
	}

	@Test
	public void hiddenCaptionsStayHiddenWhenTheViewerIsRecreated() throws Exception {
		ActivityController<Gallery151442_Content> controller = viewer(1);
		shadowOf(controller.get()).clickMenuItem(R.id.captions);
		// Recreation must keep both the current page and the hidden captions.
		controller.recreate();
		settle();
		Gallery151442_Content viewer = controller.get();
		assertEquals(1, viewer.viewPager.getCurrentItem());
		assertFalse(page(viewer, 1).findViewById(R.id.caption_panel).isShown());
		// The image is loaded again for the recreated page.
		assertEquals(COLOURS[1], colourOf(page(viewer, 1).findViewById(R.id.image)));
	}

	@Test
	public void viewerLongPressOffersWallpaperAndShareUnlessTheUserMayNotSetTheWallpaper() throws Exception {
		Gallery151442_Content viewer = viewer(0).get();
		ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
		page(viewer, 0).findViewById(R.id.image).createContextMenu(menu);
		assertEquals(2, menu.size());
		assertEquals(1, menu.getItem(0).getGroupId());
		assertEquals(3, menu.getItem(1).getGroupId());

		// With the user barred from setting wallpaper, a new viewer drops the wallpaper group from
		// the context menu and the wallpaper item from the options menu.
		shadowOf((UserManager) viewer.getSystemService(android.content.Context.USER_SERVICE)).setUserRestriction(
				android.os.Process.myUserHandle(), UserManager.DISALLOW_SET_WALLPAPER, true);
		viewer = viewer(0).get();
		menu = new ContextMenuBuilder(viewer);
		page(viewer, 0).findViewById(R.id.image).createContextMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(3, menu.getItem(0).getGroupId());
		assertNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.set_as_wallpaper));
	}

	@Test
	public void viewerShareThatCannotCopyThePhotoLeavesTheViewerRunning() throws Exception {
		Gallery151442_Content viewer = viewer(0).get();
		// the copy cannot be written (its folder is a plain file), as on a full disk
		File files = viewer.getFilesDir();
		files.delete();
		files.createNewFile();
		shadowOf(viewer).clickMenuItem(R.id.share);
		// A failed copy starts no chooser and does not finish the activity.
		assertNull(shadowOf(viewer).getNextStartedActivity());
		assertFalse(viewer.isFinishing());
	}
}
