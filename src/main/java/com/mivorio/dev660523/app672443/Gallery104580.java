/*
 * Shows a grid of photo thumbnails from bundled assets and lets the user open a photo, share it,
 * or set it as wallpaper through a long-press menu. onCreate sizes the thumbnails to the display
 * and attaches a PhotoAdapter. Each ThumbnailHolder opens a content activity on tap and builds
 * menu entries whose group id picks the action and whose item id carries the adapter position. The
 * wallpaper action may first ask for storage permission, keeping the position in selectedPosition
 * until onRequestPermissionsResult resumes it. It then copies the asset to public picture storage,
 * registers the copy with the media store and offers an attach-data chooser, with direct setting
 * as a fallback. wallpaperPending is shared with a receiver registered in onCreate and
 * unregistered in onDestroy.
 */
package com.mivorio.dev660523.app672443;

import android.Manifest;
import android.app.AlertDialog;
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
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Gallery104580 extends MivorioActivity {
	/**
	 * Shared by every instance of this activity; isOptionEnabled queries it with the key "none".
	 */
	private static MivorioActivity.OptionChecker optionChecker = new MivorioActivity.OptionChecker();

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	/**
	 * Stays 0 until the wallpaper menu action assigns it just before any permission request.
	 */
	int permissionRequestCode;

	/**
	 * -1 means the setting has not been read yet, so onCreate loads it once through
	 * SettingsReader.
	 */
	int setting = -1;
	/**
	 * Holds the tapped position across the asynchronous permission request so that the result
	 * callback can pass it to setAsWallpaper.
	 */
	private int selectedPosition;
	private int lastIndex = -1;
	/**
	 * False when FeatureCheck reports a restriction; then the menu omits the wallpaper entry, and
	 * both onContextItemSelected and setAsWallpaper do nothing for it.
	 */
	private boolean canSetWallpaper = !FeatureCheck.isRestricted();
	private boolean canShare = true;
	/**
	 * Set just before a direct setStream call and cleared on IOException or when the receiver
	 * reacts, so only a wallpaper set here produces the success toast.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
	
	/**
	 * Both are computed in onCreate; every ThumbnailHolder reads thumbnailSize for its square
	 * side, so the adapter must be built after they are set.
	 */
	private int thumbnailSize = 0;
	private int columns = 0;
	/**
	 * 1 selects a grid with spacing decoration; any other value gives a single-column list.
	 */
	private int layoutMode = 1;

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Gallery104580_activity_title);
	}
	
	@Override
	protected final boolean isOptionEnabled() {
		return optionChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.photo_index_main);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// onCreateContextMenu stores the adapter position as the item id, and the group id selects
		// the action.
		int position = item.getItemId();
		
		// The holder had no current position, so the menu has no photo to act on.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		
		// Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
		// Group 2 is accepted and does nothing.
		switch (item.getGroupId()) {
			case 1: //set wallpaper
				if (canSetWallpaper) {
					// Both permission requests below send this field, so its value must equal the
					// case 2 in onRequestPermissionsResult.
					permissionRequestCode = 2;
					selectedPosition = position;
					// When permission is already granted, the wallpaper is set at once. Otherwise
					// a rationale dialog or a direct request comes first, and
					// onRequestPermissionsResult finishes the job.
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// True when the user has declined before: OK asks again, and Cancel leaves
						// the wallpaper unchanged.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String permMessage = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery104580.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
											break;
		
										case DialogInterface.BUTTON_NEGATIVE:
											//do nothing
											break;
									}
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(Gallery104580.this);
							builder.setMessage(permMessage)
							.setPositiveButton(android.R.string.ok, onChoice)
							.setNegativeButton(android.R.string.cancel, onChoice)
							.create().show();
						}
						else {
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
					else {
						setAsWallpaper(selectedPosition);
					}
				}
				break;
			case 2: //save
				break;
			case 3: //share
				if (canShare) {
					Intent shareIntent = null;
					if (canShare) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						// getPhotoPath already prefixes the asset folder, so the stream Uri is the
						// provider authority followed by that asset-relative path.
						String photoPath = getPhotoPath(position);
						if (photoPath != "") {
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev660523.app672443.provider.FileAssetProvider/" + photoPath));
							shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						}
						else {
							shareIntent = null;
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver lives for the whole activity lifetime and is matched by unregisterReceiver
		// in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, filter);
		
		if (setting == -1) {
			setting = SettingsReader.readSetting(this);
		}

		initializeActivity();
		
		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			//figure out how many columns we want
			Display display = windowManager.getDefaultDisplay(); 
			// Example: a display 1000 wide and 1800 high gives min(333, 600) = 333. Then 1000 /
			// 333 = 3 columns, but 1000 / 333.0 ≈ 3.003 is larger, so columns becomes 4 and the
			// size is recomputed as 1000 / 4 = 250.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			// Together with the next line, this rounds the column count up, and the size is then
			// shrunk so the columns fill the width exactly. A 1080x1920 display divides evenly: 3
			// columns of 360.
			columns = display.getWidth() / thumbnailSize;
			if ((double)display.getWidth() / thumbnailSize > columns) columns++;
			thumbnailSize = display.getWidth() / columns;
			recyclerView.setHasFixedSize(true);
			
			switch(layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columns);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);
			
			adapter = new PhotoAdapter(this);
			if (layoutMode == 1) {
				// The spacing decoration is added only in grid mode, matching the
				// GridLayoutManager chosen above.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
			recyclerView.setAdapter(adapter);
		}
		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// The ad loads even when the recycler view is absent from the layout.
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // selectedPosition was stored by onContextItemSelected before the request was
	                // made.
	                setAsWallpaper(selectedPosition);
	            }
	            break;
	        }
	            
        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	private Uri exportPhoto(int which, boolean forWallpaper) {
		String photoPath = getPhotoPath(which);
		if (photoPath != "") {
			Uri src = Uri.parse(photoPath);
			if (src != null) {
				String name = src.getLastPathSegment();
				// The extension includes the dot, so "beach.png" gives ".png".
				String extension = name.substring(name.lastIndexOf("."));
				if (forWallpaper) {
					if (name == null || "".equals(name)) {
						name = "wallpaper";
						extension = ".jpg";
					}
					else {
						extension = name.substring(name.lastIndexOf("."));
						name = "wallpaper";
					}
				}
				else {
					if (name == null || "".equals(name)) {
						name = "image";
						extension = ".jpg";
					}
				}
				String fileName = null;
				File outputDir;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "4k Dodge Wallpaper");
				}
				else {
					outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "4k Dodge Wallpaper");
				}
				// mkdirs creates any missing parent folders, so the copy below has a directory to
				// write into.
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}
				fileName = outputDir.getAbsolutePath();
				if (fileName != null){
					// With "wallpaper.png" already present, this yields a Uri ending in
					// "wallpaper1.png".
					fileName = uniqueFileUri(fileName, name, extension);
				}
				
				File file = null;
				Uri toUri = null;
				if (fileName != null) {
					toUri = Uri.parse(fileName);
					if (toUri != null) {
						file = new File(toUri.getPath());
					}
				}
				if (file != null) {					
					try {
						// openFd throws IOException for assets stored compressed in the package.
						// Such an error is printed here and the Uri is still returned.
						copyAsset(getResources().getAssets().openFd(photoPath), file);
						// The scan request lets the media store index the new file, which
						// setAsWallpaper then looks up by path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, toUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				return toUri;
			}
		}
		return null;
	}
	
	/**
	 * Adapter positions come from the photo_index_files array but are used here against
	 * photo_files, so both arrays must list the same photos in the same order. An out-of-range
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	private String getPhotoPath(int which) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery104580_photo_files);
		String photoPath = photoFiles[which];
		return photoPath != ""?"Gallery104580/gallery_672443_660523_104580/" + photoPath:"";
	}

	private static String uniqueFileUri(String path, String fname, String extension) {
		String result = null;
		File f = new File(path, fname+extension);
		if (!f.exists()) {
			result = "file://" + path + File.separator + fname+extension;
		}
		else {
			int n = 0;
			while (f.exists()) {
				n++;
				String newName = fname + n + extension;
				f = new File(path, newName);
			}
			result = "file://" + path + File.separator + f.getName();
		}
		return result;
	}
	
	/**
	 * Streams the asset into dest in 8 KiB chunks. Any IOException is printed and rethrown to the
	 * caller, and the finally block closes the streams whether or not the copy succeeded.
	 */
	private static void copyAsset(AssetFileDescriptor src, File dest) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];

			is = new BufferedInputStream(src.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(dest));
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
		finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			}
		}
	}
	
	/**
	 * Uses the chooser route when the platform is at least Gingerbread or LegacyWallpaper reports
	 * attach-data support. Otherwise it sets the wallpaper straight from the asset stream.
	 */
	private void setAsWallpaper(int which) {
		if (canSetWallpaper) {		
			// newer devices hand the exported image to a "set as" chooser
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (LegacyWallpaper.hasAttachDataSupport())) {
				if (canSetWallpaper) {
					String photoPath = getPhotoPath(which);
					if (photoPath != "") {
						// canSetWallpaper is true here, so the photo is always exported under the
						// "wallpaper" name.
						Uri wallpaperUri = exportPhoto(which, canSetWallpaper);
						File file = new File(wallpaperUri.getPath());
						String location = file.getAbsolutePath();
						
						long imageId = 0;
						Uri imageUri = null;
						
						// Looks up an existing media store row by absolute path so that repeated
						// exports reuse its id instead of inserting a duplicate.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
								new String[] { location }, null);          

						if(cursor != null && cursor.moveToFirst()){
							int imageIdCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
							imageId = cursor.getInt(imageIdCol);
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						}
						else if(file.exists()){
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, location);
							imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}

						if (imageUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// Needed because the chooser is started with a flag that lets it run
							// as its own task.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(chooser);
							}
							catch (ActivityNotFoundException anfe) {
								// If no activity can take the chooser, the legacy picker is tried,
								// and failing that the asset is applied directly.
								if (LegacyWallpaper.hasFallbackPicker()) {
									LegacyWallpaper.openFallbackPicker(this);
								}
								else {
									// no chooser available: set the wallpaper directly
									try {
										if (photoPath != "") {
											try {
												// Set before setStream so that the wallpaper-changed
												// broadcast it causes produces the success toast.
												wallpaperPending = true;
												try (InputStream is = getResources().getAssets().open(photoPath)) {
													WallpaperManager.getInstance(this).setStream(is);
												}
											} catch (IOException e) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {
										// ignored
									}
								}
							}
						} //imageUri
					} //photoPath
				} //canSetWallpaper
			}
			else {
				// older devices: set the wallpaper directly
				String photoPath = getPhotoPath(which);
				if (photoPath != "") {
					try {
						// On failure the flag is reset so that a later, unrelated wallpaper change
						// does not show a success toast.
						wallpaperPending = true;
						try (InputStream is = getResources().getAssets().open(photoPath)) {
							WallpaperManager.getInstance(this).setStream(is);
						}
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		} //if canSetWallpaper
	}
	
	/**
	 * Binds one item per entry of the index array and fetches thumbnails through the shared
	 * ImageCache instance.
	 */
	public final class PhotoAdapter extends RecyclerView.Adapter {
		private Context context;
		private final LayoutInflater inflater;
		int arrayResId = R.array.Gallery104580_photo_index_files;
		String[] photoFiles;
		private ImageCache loader = null;
				
		public PhotoAdapter(Context ctx) {
			context = ctx;
			inflater = LayoutInflater.from(ctx);
			photoFiles = getResources().getStringArray(arrayResId);
			loader = ImageCache.getInstance(ctx);
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;
			if (thumbHolder != null) {
				if (thumbHolder.thumbnail != null) {
					// The tag is set to the asset name before the cache lookup. On a cache hit it
					// is cleared once the drawable is applied; otherwise the ImageLoadTask is
					// handed to the cache.
					String name = "Gallery104580/gallery_672443_660523_104580/" + photoFiles[position];
					//request an image for our photo
					ImageLoadTask task = new ImageLoadTask(thumbHolder.thumbnail, name);
					thumbHolder.thumbnail.setTag(name);

					BitmapDrawable bitmap = loader.loadThumbnail(name, task);
					if (bitmap != null) {
						//set the image here if we got it from the cache
						thumbHolder.thumbnail.setImageDrawable(bitmap);
						thumbHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// create a new view
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);

			return new ThumbnailHolder(view);
		}

		/**
		 * Sizes its thumbnail as a square from the activity's thumbnailSize and wires tap and
		 * long-press handling back to the activity.
		 */
		public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			
			public ThumbnailHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				// The context menu is attached only when at least one action is available, so a
				// long press with neither allowed opens nothing.
				if (canSetWallpaper || canShare) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					thumbnail.setLayoutParams(layoutParams);
				}
			}

			@Override
			public void onClick(View v) {
				// The position is read at click time because holders are recycled across
				// positions.
				int position = getAdapterPosition();
				try {
					// The content activity is resolved by name at runtime, and a
					// ClassNotFoundException is swallowed, so a tap then does nothing.
					Class<?> clazz = Class.forName("com.mivorio.dev660523.app672443.Gallery104580_Content");
					Intent i = new Intent(Gallery104580.this, clazz);
					// If the content activity already runs in this task, the activities above it
					// are closed instead of a new copy being stacked.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("index_position", position);
					ContentLauncher.launch(Gallery104580.this, i);
				} catch (ClassNotFoundException e) {
					//these are included with app, if they fail to load we'll never know
				}
			}
			
			@Override
		    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();
		        menu.setHeaderTitle(R.string.photo_context_menu_title);
		        if (canSetWallpaper) {
		        	// The position goes into the item id so that onContextItemSelected knows which
		        	// photo to act on, and the group id encodes the action.
		        	menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
		        }
		        if (canShare) {
		        	menu.add(3, position, 0, R.string.photo_context_menu_share);
		        }
		    }
		}
	}
	
	/**
	 * Shows the success toast only while wallpaperPending is set and then clears it, so wallpaper
	 * changes made elsewhere stay silent.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
        	if (wallpaperPending) {
        		Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            	wallpaperPending = false;
            }
        }
    }
	
}
