// Placeholder for a class of Android 16 that Robolectric 4.18.1's ShadowWallpaperManager names in a
// method signature: without it, WallpaperManager can't load under SDK 35.
package android.app.wallpaper;

/**
 * Kept empty; nothing in the tests creates or reads one.
 */
public final class WallpaperDescription {
}
