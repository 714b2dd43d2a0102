/*
 * Robolectric tests that start the app through its manifest launcher intent. They drive the
 * thumbnail grid, the full-size screen, the long-press menu, both wallpaper paths and sharing.
 * Helpers reach cells through the RecyclerView and build a cell's context menu as a long press
 * would. They wait for ImageLoadTask by polling the view's tag while idling the main looper. Two
 * shadows each change one platform answer: one reports a monkey run, the other keeps the wallpaper
 * input stream.
 */
package com.mivorio.dev660523.app672443;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * NATIVE graphics make BitmapFactory decode real pixels, which assertColour and the screenshot
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Gallery104580Test {
	/**
	 * The asset folder of the photos, built the same way as in the full-size screen.
	 */
	private static final String DIR = "Gallery104580/gallery_672443_660523_104580/";
	/** The placeholder colours of photos 0 to 3 and their thumbnails. */
	private static final int[] COLOURS = {0xC62828, 0x2E7D32, 0x1565C0, 0xF9A825};
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();

	/** Makes ActivityManager report that a test monkey drives the UI. */
	@Implements(ActivityManager.class)
	public static class MonkeyActivityManager extends ShadowActivityManager {
		@Implementation
		protected static boolean isUserAMonkey() {
			return true;
		}
	}

	/** Keeps the stream that the wallpaper is set from, to see that it is closed. */
	@Implements(WallpaperManager.class)
	public static class StreamKeepingWallpaperManager extends ShadowWallpaperManager {
		/**
		 * Static, so the test can read it without a shadow instance; it holds the stream from the
		 * latest setStream call.
		 */
		static InputStream stream;

		@Implementation
		protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
			stream = data;
			// Delegates so that the base shadow still records the bitmap the test reads back.
			return super.setStream(data, visibleCropHint, allowBackup, which);
		}
	}

	/** Starts the app as a launcher does: the activity that the manifest's MAIN/LAUNCHER intent names. */
	private Gallery104580 launch() throws Exception {
		// Asks the package manager for the launcher intent, so the manifest's launcher entry is
		// checked too.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, resume and visible; the cast fails if
		// the launcher is another screen.
		Gallery104580 activity = (Gallery104580) Robolectric.buildActivity(launcher, intent).setup().get();
		// Lets posted main-thread work run before a test inspects the cells.
		idle();
		return activity;
	}

	private static void idle() {
		// Robolectric's paused main looper runs posted messages only when idled; this is how an
		// AsyncTask's onPostExecute gets to run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the image task: the view's tag is cleared once it shows its image. */
	private static Bitmap awaitImage(ImageView view) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling each time so that a finished
		// task can clear the tag.
		for (int i = 0; i < 500 && view.getTag() != null; i++) {
			Thread.sleep(10);
			idle();
		}
		// A tag still set here means the image never arrived within the limit.
		assertNull(view.getTag());
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static void assertColour(int rgb, Bitmap bitmap) {
		// Samples the one pixel at the centre of the bitmap.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Shifts 0, 8 and 16 take blue, green and red, and each channel may differ by up to 6. For
		// 0xC62828 at shift 16 the red is 0xC6 = 198, so 192 to 204 passes; alpha is not checked.
		for (int shift = 0; shift <= 16; shift += 8) {
			assertEquals(rgb >> shift & 0xFF, pixel >> shift & 0xFF, 6);
		}
	}

	private static ImageView thumbnail(Gallery104580 activity, int position) {
		// findViewHolderForAdapterPosition gives null for a cell that is not laid out, so the grid
		// must have been laid out before this is called.
		return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
	}

	/** The long-press menu of a cell, as the cell builds it. */
	private static Menu longPressMenu(Gallery104580 activity, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu fills the builder through the view's context-menu listener, as the
		// platform does on a long press.
		activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private static void choose(Gallery104580 activity, int position, int group) {
		Menu menu = longPressMenu(activity, position);
		// Passes every item of the group to the activity as if it were tapped; in these menus each
		// group holds one item.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	private byte[] photoBytes(int photo) throws IOException {
		// Uses the same photo list as the full-size screen, so index n means the same file in
		// both.
		String name = app.getResources().getStringArray(R.array.Gallery104580_photo_files)[photo];
		try (InputStream in = app.getAssets().open(DIR + name)) {
			return in.readAllBytes();
		}
	}

	private static File exported(String name) {
		// The copy that the wallpaper flow is expected to write into a subfolder of the public
		// Pictures directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "4k Dodge Wallpaper/" + name);
	}

	private static void assertSetAsChooser(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		// It must wrap an ATTACH_DATA intent whose data is a row under MediaStore's external
		// images, not a file URI.
		assertTrue(setAs.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void opensOnThumbnailGrid() throws Exception {
		Gallery104580 activity = launch();
		assertEquals(app.getString(R.string.Gallery104580_activity_title), activity.getTitle().toString());
		// Four columns and four children: all four photos fit on screen, so every position has a
		// bound holder.
		assertEquals(4, ((GridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount());
		assertEquals(4, activity.recyclerView.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(80, thumbnail(activity, i).getLayoutParams().width);
			// Each cell must decode to its own colour, which also shows that position i displays
			// photo i.
			assertColour(COLOURS[i], awaitImage(thumbnail(activity, i)));
		}
		// The images are cached by now, so a rebind must clear the tag at once rather than start
		// another task.
		activity.adapter.onBindViewHolder(activity.recyclerView.findViewHolderForAdapterPosition(2), 2);
		assertNull("a second bind is served from the cache", thumbnail(activity, 2).getTag());
		assertFalse("the grid offers no options menu", activity.onCreateOptionsMenu(new RoboMenu()));

		View screen = activity.getWindow().getDecorView();
		// Draws the whole window into a bitmap; the PNG written below is for looking at, and
		// nothing compares it.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The relative path resolves against the working directory of the test run, and target
		// must already exist there.
		try (OutputStream out = new FileOutputStream("target/Gallery104580.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void tapOpensThatPhoto() throws Exception {
		Gallery104580 activity = launch();
		// Tapping cell 1 must start the full-size screen with index 1 and FLAG_ACTIVITY_CLEAR_TOP.
		activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Gallery104580_Content.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("index_position", -1));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Builds the full-size screen from the very intent the grid sent, so the extra goes
		// through its onCreate.
		Gallery104580_Content content = Robolectric.buildActivity(Gallery104580_Content.class, started).setup().get();
		assertColour(COLOURS[1], awaitImage(content.findViewById(R.id.photo)));
		// Home on a screen that is not root calls onBackPressed, and Activity's default then
		// finishes it.
		content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue("up goes back to the grid", content.isFinishing());
	}

	@Test
	public void longPressOffersWallpaperAndShare() throws Exception {
		Gallery104580 activity = launch();
		Menu menu = longPressMenu(activity, 2);
		// Group 1 is the wallpaper item and group 3 the share item, as choose uses them below;
		// both carry item id 2, matching the pressed position.
		assertEquals(2, menu.size());
		assertEquals(1, menu.getItem(0).getGroupId());
		assertEquals(3, menu.getItem(1).getGroupId());
		assertEquals(2, menu.getItem(0).getItemId());
		assertEquals(2, menu.getItem(1).getItemId());

		// A wallpaper-group item with id -1 must be refused without asking for a permission or
		// starting anything.
		MenuItem noPhoto = menu.add(1, -1, 0, "no photo");
		assertFalse(activity.onContextItemSelected(noPhoto));
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(shadows = MonkeyActivityManager.class)
	public void restrictedRunOffersNoWallpaper() throws Exception {
		Menu menu = longPressMenu(launch(), 0);
		// With the monkey shadow, only the share item (group 3) is left.
		assertEquals(1, menu.size());
		assertEquals(3, menu.getItem(0).getGroupId());
	}

	@Test
	public void wallpaperExportsPhotoAndStartsSetAsChooser() throws Exception {
		// Granting storage beforehand means no permission request, so the export runs at once.
		shadowOf(app).grantPermissions(STORAGE);
		Gallery104580 activity = launch();
		choose(activity, 0, 1);
		// The export must be a byte-for-byte copy of the asset, not a re-encoded image.
		assertArrayEquals(photoBytes(0), Files.readAllBytes(exported("wallpaper.jpg").toPath()));
		assertSetAsChooser(shadowOf(activity).getNextStartedActivity());

		choose(activity, 1, 1);
		// The second export is expected under wallpaper1.jpg, beside the first file.
		assertArrayEquals(photoBytes(1), Files.readAllBytes(exported("wallpaper1.jpg").toPath()));
		assertSetAsChooser(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void wallpaperAsksForStorageFirst() throws Exception {
		Gallery104580 activity = launch();
		choose(activity, 0, 1);
		// Without a grant, the first choice only requests WRITE_EXTERNAL_STORAGE, with request
		// code 2.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
		// Cleared so that the check below sees only what the denial starts.
		shadowOf(activity).clearNextStartedActivities();
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// A denial writes nothing and starts nothing.
		assertFalse(exported("wallpaper.jpg").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Once a rationale should be shown, the next choice opens a dialog instead of requesting
		// straight away.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(activity, 0, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Declining the dialog requests nothing, so the last request is still the first one.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		choose(activity, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the dialog makes a fresh request with the same code, and still nothing is
		// exported before the result.
		request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertFalse(exported("wallpaper.jpg").exists());

		// Only a granted result runs the export and then starts the chooser.
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertArrayEquals(photoBytes(0), Files.readAllBytes(exported("wallpaper.jpg").toPath()));
		assertSetAsChooser(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(shadows = StreamKeepingWallpaperManager.class)
	public void withoutChooserSetsWallpaperDirectly() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		// checkActivities makes Robolectric fail startActivity for any intent that no activity
		// resolves, so the set-as chooser can't be used.
		shadowOf(app).checkActivities(true);
		Gallery104580 activity = launch();
		Intent changed = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
		app.sendBroadcast(changed);
		idle();
		// A change broadcast before this app has set anything must show no toast.
		assertEquals("no toast for a change from elsewhere", 0, ShadowToast.shownToastCount());

		choose(activity, 3, 1);
		// The system wallpaper must now hold photo 3's colour.
		assertColour(COLOURS[3], shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// Reading the kept stream throws, which shows that the stream was closed after the
		// wallpaper was set.
		assertThrows("the asset is closed", IllegalStateException.class, () -> StreamKeepingWallpaperManager.stream.read());
		app.sendBroadcast(changed);
		idle();
		// The first change broadcast after the app sets the wallpaper shows the success toast.
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
		app.sendBroadcast(changed);
		idle();
		// A further broadcast shows no toast, so the count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void shareHandsPhotoThroughAssetProvider() throws Exception {
		Gallery104580 activity = launch();
		// Sharing cell 2 sends photo index 2, whose asset file is photo_3.jpg.
		choose(activity, 2, 3);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The authority is the provider class's full name.
		String provider = "content://com.mivorio.dev660523.app672443.provider.FileAssetProvider/";
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI path is the asset path, from which FileAssetProvider strips the leading slash.
		assertEquals(provider + DIR + "photo_3.jpg", uri.toString());

		ContentResolver resolver = app.getContentResolver();
		// ContentResolver reaches the asset through openAssetFile, and the bytes must equal the
		// asset's own.
		try (InputStream in = resolver.openInputStream(uri)) {
			assertArrayEquals(photoBytes(2), in.readAllBytes());
		}
		assertEquals("image/jpeg", resolver.getType(uri));
		// A missing asset surfaces as FileNotFoundException from the provider.
		assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(provider + DIR + "missing.jpg")));
	}
}
