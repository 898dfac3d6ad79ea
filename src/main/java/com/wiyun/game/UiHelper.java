package com.wiyun.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Helpers of the SDK's screens: the busy state of a panel, images from the server, input checks. */
public class UiHelper {
	public static final String IMAGE_DOWNLOADED = "com.wiyun.game.IMAGE_DOWNLOADED";

	private static final String BUSY = "wy_busy";
	private static final String[] PLATFORM_ICONS = { "wy_icon_android", "wy_icon_iphone", "wy_icon_ipad",
			"wy_icon_symbian", "wy_icon_windows_mobile", "wy_icon_ophone" };

	/** images of callers that keep no cache of their own */
	private static final Map<String, Bitmap> sharedImages = new HashMap<String, Bitmap>();
	/** keys being downloaded; touched on the UI thread only */
	private static final Set<String> downloading = new HashSet<String>();
	/**
	 * Two daemon threads download images, so at most two downloads run at once and none keeps the
	 * process alive.
	 */
	private static final ExecutorService downloader = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageDownloader");
			t.setDaemon(true);
			return t;
		}
	});

	/** Shows the panel busy until hideProgress: its views take no input, a frame shows a progress bar. */
	public static void showProgress(ViewGroup panel) {
		setEnabled(panel, false);
		// Only a FrameLayout gets the bar, centred over its content; other panels are only
		// disabled. The BUSY tag keeps repeated calls from stacking a second bar.
		if (panel instanceof FrameLayout && panel.findViewWithTag(BUSY) == null) {
			ProgressBar bar = new ProgressBar(panel.getContext());
			bar.setTag(BUSY);
			panel.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	public static void hideProgress(ViewGroup panel) {
		View bar = panel.findViewWithTag(BUSY);
		if (bar != null) {
			panel.removeView(bar);
		}
		// Every descendant is re-enabled, including views that were already disabled before
		// showProgress.
		setEnabled(panel, true);
	}

	private static void setEnabled(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				setEnabled(((ViewGroup) v).getChildAt(i), enabled);
			}
		}
	}

	/**
	 * The image at url, kept in cache (or a shared one) under prefix + id. While it is not there it
	 * is downloaded in the background, null is returned, and IMAGE_DOWNLOADED is broadcast once it
	 * has arrived. reload downloads it again even when it is there.
	 */
	public static Bitmap loadBitmap(Context context, Map<String, Bitmap> cache, boolean reload, String prefix,
			String id, String url) {
		final Map<String, Bitmap> images = cache == null ? sharedImages : cache;
		final String key = prefix + id;
		// With reload the cached image is ignored, so null is returned until the new copy arrives.
		Bitmap b = reload ? null : images.get(key);
		// An empty url returns the cached image or null without a download. A false add means this
		// key is already downloading, so repeated calls start only one download.
		if (b != null || TextUtils.isEmpty(url) || !downloading.add(key)) {
			return b;
		}
		// The application context is used so the background task holds no Activity.
		final Context app = context.getApplicationContext();
		final Handler ui = new Handler(Looper.getMainLooper());
		final String from = prepareUrl(url);
		downloader.execute(new Runnable() {
			public void run() {
				final Bitmap got = download(from);
				// The result is applied on the main looper, the same thread that added the key, so
				// downloading and the cache are never changed from the pool threads.
				ui.post(new Runnable() {
					public void run() {
						downloading.remove(key);
						// On failure nothing is cached and nothing is broadcast, but the key is
						// freed so the next call tries again.
						if (got != null) {
							images.put(key, got);
							app.sendBroadcast(new Intent(IMAGE_DOWNLOADED));
						}
					}
				});
			}
		});
		return null;
	}

	private static Bitmap download(String url) {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// Bytes that are not an image decode to null; any exception also gives null.
			return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		} catch (Exception e) {
			return null;
		}
	}

	/** A player's picture as loadBitmap gives it, or the built-in portrait (0 male, 1 female) meanwhile. */
	public static Bitmap loadPortrait(Context context, Map<String, Bitmap> cache, boolean reload, String prefix,
			String id, String url, int defaultPortrait) {
		Bitmap b = loadBitmap(context, cache, reload, prefix, id, url);
		if (b == null) {
			// Every value other than 1 gives the male portrait.
			String name = defaultPortrait == 1 ? "wy_default_avatar_female" : "wy_default_avatar_male";
			Map<String, Bitmap> images = cache == null ? sharedImages : cache;
			b = images.get(name);
			if (b == null) {
				// The portrait is decoded once per map and kept under its resource name, in the
				// same map as the downloaded images.
				images.put(name, b = decodeResource(context, Res.getDrawableId(name)));
			}
		}
		return b;
	}

	public static Bitmap loadAvatar(Context context, Map<String, Bitmap> cache, boolean reload, String prefix,
			String id, String url, boolean female) {
		return loadPortrait(context, cache, reload, prefix, id, url, female ? 1 : 0);
	}

	public static Bitmap decodeResource(Context context, int drawableId) {
		return BitmapFactory.decodeResource(context.getResources(), drawableId);
	}

	/** The icon of the platform a player plays on. */
	public static int getIconResId(int iconType) {
		// An out-of-range type falls back to the first icon; for example, 7 gives wy_icon_android.
		return Res.getDrawableId(PLATFORM_ICONS[iconType >= 0 && iconType < PLATFORM_ICONS.length ? iconType : 0]);
	}

	/** A path on the SDK's server ("/...") made a full url; other urls as they are. */
	public static String prepareUrl(String url) {
		// "/x.png" becomes the value of GameApi.SERVER_PROPERTY followed by "/x.png". When the
		// property is unset, the path stays as it is.
		return url != null && url.startsWith("/") ? System.getProperty(GameApi.SERVER_PROPERTY, "") + url : url;
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** A password as it is hashed (crypto.PasswordEncoder) for the server. */
	public static String normalizePassword(String password) {
		// null becomes the empty string, and surrounding whitespace is dropped, so " pw " and "pw"
		// hash alike.
		return password == null ? "" : password.trim();
	}

	/** The number in s, or 0 when there is none. */
	public static int parseInt(String s) {
		// null, blank, non-numeric or out-of-range text all give 0. Surrounding spaces are
		// allowed: " 42 " gives 42.
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
