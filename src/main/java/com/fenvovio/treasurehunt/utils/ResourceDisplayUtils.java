/*
 * Loads image, audio and video resources by name through ResourceUtils and puts them on Android
 * views, and also fetches images over HTTP with an on-disk cache. An image name may carry a
 * scale-type suffix after a colon, as in "bg.png:CenterCrop": getResourceName strips the suffix
 * for lookup and applyScaleType applies it to the ImageView. Bundled bitmaps are decoded as if
 * drawn for 320 dpi and scaled to the screen density by BitmapFactory, through the shared private
 * getBitMap. Backgrounds may become nine-patch drawables and can be shrunk to a maximum height by
 * a layout listener once the view has been measured. fetchImage turns the URL into a hashed cache
 * file name, tries that file first, then downloads with a gzip-aware client and hands the bitmap
 * to a callback on the UI thread.
 */
package com.fenvovio.treasurehunt.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.adapter.OnFetchCompleteListener;
import com.fenvovio.treasurehunt.constants.ImageScaleType;
import com.fenvovio.treasurehunt.dto.ImageAttributesDto;
import com.fenvovio.treasurehunt.utils.ninepatch.NinePatchChunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ResourceDisplayUtils {
	/**
	 * Used as inDensity, so BitmapFactory scales by targetDensity/320: on a 480 dpi screen a 100
	 * px wide image decodes 150 px wide.
	 */
	private static final int DENSITY_XHDPI = 320;
	/**
	 * With DENSITY_XXHIGH, lets getScaledBitMap treat the source as 480 dpi on a 120 dpi screen,
	 * giving a scale of 120/480 = 0.25 instead of 120/320 = 0.375.
	 */
	private static final int DENSITY_LOW = 120;
	private static final int DENSITY_XXHIGH = 480;
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";
	/**
	 * Multiplied by 20 in getHttpClient, giving 20000 ms connection and socket timeouts.
	 */
	private static final int SECOND_IN_MILLIS = 1000;

	/**
	 * Same as the four-argument form with the low-density override turned off.
	 */
	public static Bitmap displayImage(ImageView imageView, String bgImage,
			Context context) {
		return displayImage(imageView, bgImage, context, false);
	}

	public static Bitmap displayImage(ImageView imageView, String bgImage,
			Context context, boolean isHighDensityMeasureUsed) {
		Bitmap bitmap = null;
		// Every exception is swallowed. If applyScaleType throws, for example because valueOf
		// meets an unknown suffix, the bitmap already decoded is returned but never set on the
		// view.
		try {
			bitmap = getScaledBitMap(bgImage, context, isHighDensityMeasureUsed);
			applyScaleType(imageView, bgImage);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {

		}
		return bitmap;

	}
	
	/**
	 * Decodes in two passes: a bounds-only pass reads the width, then a real decode uses
	 * inSampleSize so the result is roughly dstWidth wide before density scaling.
	 */
	public static Bitmap displayImage(ImageView imageView, String bgImage,
			int dstWidth, Context context) {
	
		Bitmap bitmap = null;
		
		
		try {
		     
		    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		    boundsOptions.inJustDecodeBounds = true;
		 
		    String resourceName = getResourceName(bgImage);
		    
		    // The bounds pass consumes this stream, so getBitMap opens a fresh one for the real
		    // decode.
		    InputStream boundsStream = new ResourceUtils(context)
		    .getInputStream(resourceName.toLowerCase(Locale.getDefault()));
		    BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
		    boundsStream.close();
		 
		    int scale = 1;
		    // Integer division: a 1000 px source with dstWidth 300 gives scale 3, which
		    // BitmapFactory rounds down to the power of two 2. A dstWidth of 0 with any positive
		    // width throws ArithmeticException, which is caught, and null is returned.
		    if (boundsOptions.outWidth > dstWidth) {
		        scale = boundsOptions.outWidth/dstWidth;
		       
		    }
		  
		    // Decode with inSampleSize
		    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		    
		    
		    // Density scaling is applied on top of the sampling, as in getScaledBitMap.
		    decodeOptions.inScaled=true;
		    decodeOptions.inDensity=DENSITY_XHDPI;
			decodeOptions.inTargetDensity=context.getResources().getDisplayMetrics().densityDpi;
		   
		    decodeOptions.inSampleSize = scale;
		    bitmap = getBitMap(resourceName, null, decodeOptions,context);
		    applyScaleType(imageView, bgImage);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {

		}
		return bitmap;

	}

	/**
	 * Wraps the density-scaled bitmap from getScaledBitMap in a BitmapDrawable tied to the
	 * context's resources.
	 */
	public static Drawable getDrawable(String bgImage, Context context,
			boolean isHighDensityMeasureUsed) {
		Bitmap bitmap = getScaledBitMap(bgImage, context,
				isHighDensityMeasureUsed);
		@SuppressWarnings("deprecation")
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		return drawable;
	}

	public static Bitmap getScaledBitMap(String bgImage, Context context,
			boolean isHighDensityMeasureUsed) {
		Resources contentRes = context.getResources();
		String resourceName = ResourceDisplayUtils.getResourceName(bgImage);
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inScaled = true;
		options.inDensity = DENSITY_XHDPI;
		Rect outRect = new Rect();
		options.inTargetDensity = contentRes.getDisplayMetrics().densityDpi;
		// The override only changes the result on 120 dpi screens; at every other density the 320
		// dpi assumption stays.
		if (isHighDensityMeasureUsed) {
			if (options.inTargetDensity == DENSITY_LOW) {
				options.inDensity = DENSITY_XXHIGH;
			}
		}

		return ResourceDisplayUtils
				.getBitMap(resourceName, outRect, options, context);

	}

	/**
	 * Source and target density are both 320, so no density scaling happens and the bitmap keeps
	 * the pixel size of its file before it is used to build a nine-patch.
	 */
	public static Bitmap getBitMapToCreateNinepatch(String resourceName,
			Context context) {
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inScaled = true;
		options.inDensity = DENSITY_XHDPI;
		Rect outRect = new Rect();
		options.inTargetDensity = DENSITY_XHDPI;
		return ResourceDisplayUtils
				.getBitMap(resourceName, outRect, options, context);

	}

	/**
	 * Reads the text after the first colon; extra segments are ignored and a name with no colon
	 * leaves the scale type unchanged. CenterInside is mapped to FIT_CENTER with adjusted view
	 * bounds.
	 */
	private static void applyScaleType(ImageView imageView, String bgImage) {
		String[] splitString = bgImage.split(":");
		if (splitString.length > 1) {
			ImageScaleType imageScaleType = ImageScaleType
					.valueOf(splitString[1]);
			switch (imageScaleType) {
			case fitXY:
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				break;
			case CenterCrop:
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				break;
			case CenterInside:
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setAdjustViewBounds(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * "bg.png:fitXY" gives "bg.png"; a name with no colon comes back whole.
	 */
	private static String getResourceName(String backGround) {
		return backGround.split(":")[0];
	}

	/**
	 * Null options mean BitmapFactory applies no density scaling, so the bitmap keeps the pixel
	 * size of its file.
	 */
	public static Bitmap getBitMap(String resourceName, Context context) {
		return getBitMap(resourceName, null, null, context);
	}

	/**
	 * The name is lower-cased with the default locale before lookup. An IOException yields the
	 * bundled transparent_image instead, while a stream that opens but does not decode yields
	 * null.
	 */
	private static Bitmap getBitMap(String resourceName, Rect outRect,
			BitmapFactory.Options options, Context context) {
		Bitmap bitmap = null;

			FileInputStream fileInputStream = null;
			try {
				String fileName = resourceName.toLowerCase(Locale
						.getDefault());
				fileInputStream = new ResourceUtils(context)
						.getInputStream(fileName);

				bitmap = BitmapFactory.decodeStream(fileInputStream, outRect,
						options);

			} catch (IOException e) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.transparent_image);

			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						Log.e("error", e.getMessage());
					}
				}
			}

		return bitmap;
	}

	/**
	 * Passes maxHeight 0, which still passes the maxHeight >= 0 check, so a layout listener is
	 * added. Inside it maxHeight > 0 fails and the flag is false, so the listener only removes
	 * itself.
	 */
	public static boolean displayBackGround(View imageView,
			String resourceName, ImageAttributesDto ninePatchAttributes,
			Context context) {
		return displayBackGround(imageView, resourceName,
				ninePatchAttributes, 0, false, -1, context);
	}

	/**
	 * Key -1 means the drawable is not stored as a view tag.
	 */
	public static boolean displayBackGround(View imageView,
			String resourceName, ImageAttributesDto ninePatchAttributes,
			int maxHeight, final boolean doesHeightFitCompleteLayout,
			Context context) {
		return displayBackGround(imageView, resourceName,
				ninePatchAttributes, maxHeight, doesHeightFitCompleteLayout,
				-1, context);
	}

	/**
	 * The return value only says whether nine-patch attributes were given, not whether drawing
	 * succeeded, since every Throwable is swallowed. The listener is added before the drawable is
	 * set and runs on a later layout pass.
	 */
	public static boolean displayBackGround(View imageView,
			String resourceName, ImageAttributesDto ninePatchAttributes,
			int maxHeight, final boolean doesHeightFitCompleteLayout, int key,
			Context context) {
		

		boolean isNinePatch = ninePatchAttributes != null;
		try {
			if (!StringUtils.isEmpty(resourceName)) {

				Bitmap scaledBitMap = isNinePatch ? getBitMapToCreateNinepatch(
						resourceName, context) : getScaledBitMap(resourceName,
						context, false);

				// A negative maxHeight such as -1, with the flag false, adds no listener at all.
				if (maxHeight >= 0 || doesHeightFitCompleteLayout) {
					handleMaxHeightScenario(imageView, resourceName,
							ninePatchAttributes, maxHeight,
							doesHeightFitCompleteLayout, scaledBitMap, key,
							context);
				}
				setBgImageDrawable(imageView, resourceName,
						ninePatchAttributes, key, context, scaledBitMap);
			}

		} catch (Throwable e1) {

		}
		return isNinePatch;
	}

	/**
	 * Builds either a nine-patch drawable or a plain BitmapDrawable and sets it as the view
	 * background. When key is not -1 the drawable is also stored under that key, which
	 * View.setTag(int, Object) requires to be a resource id.
	 */
	public static Drawable setBgImageDrawable(View imageView,
			String resourceName, ImageAttributesDto ninePatchAttributes,
			int key, Context context, Bitmap scaledBitMap) {
		Drawable drawable;
		if (ninePatchAttributes != null) {
			drawable = NinePatchUtils.create9PatchDrawable(context,
					scaledBitMap, resourceName, ninePatchAttributes);

		} else {
			@SuppressWarnings("deprecation")
			Drawable inDrawable = new BitmapDrawable(context.getResources(),
					scaledBitMap);
			drawable = inDrawable;
		}
		imageView.setBackgroundDrawable(drawable);
		if (key != -1) {
			imageView.setTag(key, drawable);
		}
		return drawable;
	}

	/**
	 * Waits for layout, because the view's measured height is only known then. The listener
	 * removes itself on its first call and adds itself back only when another pass is needed,
	 * either after downscaling or while the view still has zero size.
	 */
	public static void handleMaxHeightScenario(final View imageView,
			final String resourceName,
			final ImageAttributesDto ninePatchAttributes, final int maxHeight,
			final boolean doesHeightFitCompleteLayout,
			final Bitmap scaledBitMap, final int key, final Context context) {
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean isEventHandled = false;
			// Set once the background is scaled down, so a view that its content keeps taller than
			// maxHeight does not scale the nine-patch attributes again on every later pass.
			boolean isDownScaled = false;

			@Override
			public void onGlobalLayout() {
				if (!isEventHandled) {
					isEventHandled = true;
					imageView.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
					int height = imageView.getHeight();
					// Shrinks only nine-patch backgrounds whose view and bitmap both exceed
					// maxHeight. Example: maxHeight 200 and a 300x400 bitmap give a ratio of 0.5,
					// so the nine-patch attributes are halved and the bitmap is resized to
					// 150x200.
					if (maxHeight > 0 && height > maxHeight
							&& scaledBitMap.getHeight() > maxHeight
							&& ninePatchAttributes != null && !isDownScaled) {
						isDownScaled = true;
						float downscaleRatio = (float) (maxHeight)
								/ scaledBitMap.getHeight();
						ninePatchAttributes.downScaledImageAttributes(downscaleRatio);
						int newBgImageWidth = (int) (downscaleRatio * scaledBitMap
								.getWidth());
						Bitmap resizedBitmap = ImageUtils
								.getResizedBitmap(scaledBitMap, newBgImageWidth,
										maxHeight);
						// Listens again so the next pass can check the new height; isDownScaled
						// sends that pass to the layout-fitting branch instead.
						isEventHandled = false;
						imageView.getViewTreeObserver()
								.addOnGlobalLayoutListener(this);
						// The minimum size keeps the view at least as large as the resized
						// background.
						imageView.setMinimumHeight(maxHeight);
						imageView
								.setMinimumWidth(resizedBitmap.getWidth());
						setBgImageDrawable(imageView, resourceName,
								ninePatchAttributes, key, context, resizedBitmap);
					} else if (doesHeightFitCompleteLayout) {
						// A zero width or height means the view has not been laid out yet, so the
						// listener waits for another pass.
						if (imageView.getWidth() == 0 || height == 0) {
							isEventHandled = false;
							imageView.getViewTreeObserver()
									.addOnGlobalLayoutListener(this);
						} else {
							// Pins the layout params to the measured pixel size, replacing
							// whatever size mode they held before.
							imageView.getLayoutParams().width = imageView
									.getWidth();
							imageView.getLayoutParams().height = height;
						}
					}
				}
			}

		});
	}

	/**
	 * Returns null for an empty name; otherwise a square scrollbar image 20 dp on each side.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getScrollBarDrawable(String bgImage, Context context) {

		BitmapDrawable bitmapDrawable = null;
		if (!StringUtils.isEmpty(bgImage)) {

			Bitmap scaledBitMap = getBitMap(bgImage, context);
			// A raw nine-patch keeps its one-pixel marker border, so one pixel is cut from each
			// edge: 22x22 becomes the 20x20 area starting at (1,1).
			if (NinePatchChunk.isRawNinePatchBitmap(scaledBitMap)) {
				scaledBitMap = Bitmap.createBitmap(scaledBitMap, 1, 1,
						scaledBitMap.getWidth() - 2,
						scaledBitMap.getHeight() - 2);

			}

			int sizeToCreate = UiUtils.convertDpToPixels(
					20.0F, context);

			bitmapDrawable = new BitmapDrawable(context.getResources(),
					(ImageUtils.getResizedBitmap(scaledBitMap, sizeToCreate,
							sizeToCreate)));
		}
		return bitmapDrawable;
	}

	/**
	 * inSampleSize 2 halves each side before density scaling. An 800x600 file at 320 dpi becomes
	 * 400x300, then 600x450 on a 480 dpi screen.
	 */
	public static Bitmap displayImageScaleDown(ImageView imageView,
			String resourceName, Context context) {
		Bitmap actualBitMap = null;

		if (!StringUtils.isEmpty(resourceName)) {

			String actualResourceName = ResourceDisplayUtils
					.getResourceName(resourceName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			options.inSampleSize = 2;
			options.inDensity = DENSITY_XHDPI;
			Rect outRect = new Rect();
			options.inTargetDensity = imageView.getResources()
					.getDisplayMetrics().densityDpi;
			actualBitMap = ResourceDisplayUtils.getBitMap(actualResourceName,
					outRect, options,context);

			applyScaleType(imageView, resourceName);
			imageView.setImageBitmap(actualBitMap);

		}

		return actualBitMap;

	}

	/**
	 * MediaPlayer.create returns null if the player cannot be prepared, so callers get null then.
	 */
	public static MediaPlayer setAudio(Context context, final String audio) {
		MediaPlayer audioPlayer = MediaPlayer.create(context, new ResourceUtils(context)
				.getAudioUri(audio));

		return audioPlayer;
	}

	public static void setVideo(Context context, VideoView videoHolder,
			String cartoon) {

		if (!StringUtils.isEmpty(cartoon)) {
			// Video also goes through getAudioUri; an empty name leaves the view untouched.
			videoHolder.setVideoURI(new ResourceUtils(context).getAudioUri(cartoon));
		}


	}

	/**
	 * Deletes only the direct children of the cache directory and keeps ".zip" files unless
	 * deleteZipFile is true. File.delete fails on non-empty subfolders, and its result is ignored.
	 */
	public static void cleanUpResourceDirectory(Context context,
			boolean deleteZipFile) {
		File dir = new File(getDiskCacheDir(context));
		if (dir.exists()) {
			File[] children = dir.listFiles();

			if (children != null) {
				for (int i = 0; i < children.length; i++) {

					if (deleteZipFile
							|| !children[i].getName().endsWith(".zip")) {
						children[i].delete();
					}
				}
			}

		}
	}

	public static void cleanUpResourceDirectory(Context context) {
		cleanUpResourceDirectory(context, false);

	}

	/**
	 * Shows the image centred in a WebView page with 20 px padding, sized as a percentage of
	 * screen width. With the cache directory as base URL, the bare file name in img src points to
	 * the file there.
	 */
	public static void loadUrl(Context context, WebView webView,
			String resourceId, String bgColor) {

		String image = getResourceName(resourceId);
		// Throws RuntimeException if the image file cannot be found.
		BitmapFactory.Options dimension = getBitmapBounds(image, context);
		float width = dimension.outWidth;
		float height = dimension.outHeight;
		DisplayMetrics metric = UiUtils.getDisplayMetric(context);

		int screenWidth = metric.widthPixels;
		int screenHeight = metric.heightPixels;

		double[] fitAspectRatio = calculateAspectRatioFit(width, height,
				screenWidth, screenHeight);

		// Example: a 500x1000 image on a 1080x1920 screen gives ratio min(2.16, 1.92) = 1.92, so
		// the fit width is 960 and 960/1080 becomes width='88%'.
		double widthInPercentage = fitAspectRatio[0] / screenWidth;

		String html = String
				.format("<html>"
						+ "<head>"
						+ "<style type='text/css'>"
						+ "html,"
						+ "body {"
						+ "margin: 0;"
						+ "padding: 0;"
						+ "width: 100%%;"
						+ "height: 100%%;"
						+ "}"
						+ "html {"
						+ "display: table;"
						+ "}"
						+ "body {"
						+ "display: table-cell;"
						+ "vertical-align: middle;"
						+ "text-align: center;" + "}" + "</style>"
						+ "</head>"
						+ "<body  bgcolor='%s' style='padding:20px'>"
						+ "<img src='%s' width='%d%%'>" + "</body>" + "</html>",
						bgColor, image.toLowerCase(Locale.getDefault()),
						(int) (widthInPercentage * 100));

		webView.loadDataWithBaseURL("file" + "://"
				+ getDiskCacheDir(context), html, "text/html",
				"UTF-8", null);
	}

	/**
	 * Uses the smaller of the two factors so the result fits both bounds; it may enlarge. 400x300
	 * inside 1000x500 gives min(2.5, 1.667), so about 666.7x500.
	 */
	public static double[] calculateAspectRatioFit(double srcWidth,
			double srcHeight, double maxWidth, double maxHeight) {
		double ratio = Math.min(maxWidth / srcWidth, maxHeight / srcHeight);

		double width = srcWidth * ratio;
		double height = srcHeight * ratio;

		return new double[] { width, height };
	}

	/**
	 * Only outWidth and outHeight are filled, and no pixel memory is allocated.
	 */
	public static BitmapFactory.Options getBitmapBounds(String bgImage, Context context) {
		FileInputStream fileInputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {

			options.inJustDecodeBounds = true;

			String fileName = bgImage.toLowerCase(Locale.getDefault());
			fileInputStream = new ResourceUtils(context)
					.getInputStream(fileName);

			BitmapFactory.decodeStream(fileInputStream, null, options);

		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {

				}

			}
		}
		return options;
	}

	public static String getDiskCacheDir(Context context) {
		return new ResourceUtils(context).getDiskCacheDir(false);
	}

	/**
	 * The lookup and download run on a background thread, and the result goes to the callback on
	 * the UI thread. The qualifier is appended to the URL only for the cache key, so one URL
	 * decoded in two ways can have two cache entries.
	 */
	public static void fetchImage(final Context context, final String url,
			final BitmapFactory.Options decodeOptions, final Object cookie,
			final String qualifier,final OnFetchCompleteListener callback, final int defaultImageResourceId) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				String url = params[0];
				if (TextUtils.isEmpty(url)) {
					return null;
				}

				File cacheFile = getCachedFile(
						StringUtils.isEmpty(qualifier) ? url : url
								+ qualifier, context);

				// Use the cached copy when it can be decoded.
				if (cacheFile != null && cacheFile.exists()) {
					// A cached file that fails to decode returns null here, so the code falls
					// through to the network.
					Bitmap cachedBitmap = BitmapFactory.decodeFile(
							cacheFile.toString(), decodeOptions);
					if (cachedBitmap != null) {
						return cachedBitmap;
					}
				}

				Bitmap bitmap = null;
				HttpClient httpClient = null;

				try {
					httpClient = getHttpClient(context
							.getApplicationContext());
					HttpGet request = new HttpGet(url);
					final HttpResponse response = httpClient.execute(request);
					final HttpEntity entity = response.getEntity();
					// A status other than 200 or a missing entity leaves bitmap null with no
					// default image; an empty body or any exception returns the default image
					// instead.
					if (response.getStatusLine().getStatusCode() == 200
							&& null != entity) {
						byte[] data = EntityUtils.toByteArray(entity);
						if (data.length != 0) {
							// Bytes are cached before decoding; if they never decode, the cache
							// check above fails and the next call downloads again.
							writetoCacheFile(data, cacheFile);
							bitmap = BitmapFactory.decodeByteArray(data, 0,
									data.length, decodeOptions);

						} else {
							return getDefaultBitMap(context,
									defaultImageResourceId);
						}

					}

				} catch (Exception e) {
					Log.w("IMG_URL",
							"Problem while loading image: " + e.toString(), e);
					bitmap = getDefaultBitMap(context, defaultImageResourceId);
				} finally {
					// Each fetch has its own client, so its connections are closed here.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The cookie lets the caller match this result to its request; the result may be
				// null.
				callback.onFetchComplete(cookie, result);
			}

		}.execute(url);
	}

	/**
	 * Takes the resource's bitmap, which must be a BitmapDrawable, re-encodes it as JPEG at
	 * quality 100, and decodes it again with 320 dpi scaling so it matches bundled images.
	 */
	public static Bitmap getDefaultBitMap(Context context,
			final int defaultImageResourceId) {
		Bitmap bmNonRoundCornerThumb = null;
    	BitmapFactory.Options options = null;
        InputStream is = null;
        try{
        	  bmNonRoundCornerThumb = ((BitmapDrawable) context.getResources().getDrawable(defaultImageResourceId)).getBitmap();
              ByteArrayOutputStream blob = new ByteArrayOutputStream();
              bmNonRoundCornerThumb.compress(Bitmap.CompressFormat.JPEG, 100, blob);
              byte[] bitmapData = blob.toByteArray();
              is=new ByteArrayInputStream(bitmapData);
              options = new BitmapFactory.Options();
              options.inScaled=true;
      	      options.inDensity=DENSITY_XHDPI;
      	      Rect outRect = new Rect();
      	      options.inTargetDensity=context.getResources().getDisplayMetrics().densityDpi;
      	      bmNonRoundCornerThumb = BitmapFactory.decodeStream(is, outRect, options);
        }finally {
        	if (is != null) {
        		try{
					is.close();
				} catch (IOException e) {
					Log.e("IMG", e.getMessage());
    	    	}
        	}
        }
	
		return bmNonRoundCornerThumb;	}

	/**
	 * Each byte is masked with 0xFF so -1 becomes "ff" rather than a sign-extended value, and
	 * single digits are padded: 0x0A gives "0a". SHA-1's 20 bytes make 40 characters.
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Each call builds a new client with 20 s connect and read timeouts, an 8 KB socket buffer, a
	 * user agent from the package info, and gzip handling on request and response.
	 */
	public static HttpClient getHttpClient(Context context) {

		// Setup default HTTP parameters
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				20 * SECOND_IN_MILLIS);
		HttpConnectionParams.setSoTimeout(httpParams, 20 * SECOND_IN_MILLIS);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		// Set the specified user agent.
		HttpProtocolParams.setUserAgent(httpParams, buildUserAgent(context));
		final DefaultHttpClient client = new DefaultHttpClient(httpParams);

		// Add gzip header instruction.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				// A caller's own Accept-Encoding header is left alone.
				if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
					request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
				}
			}
		});

		// Decompress the contents using gzip encoding.
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) {
				final HttpEntity entity = response.getEntity();

				// If we notice that the content was gzip encoded, wrap the
				// entity.
				final Header encoding = entity != null ? entity.getContentEncoding() : null;
				if (encoding == null) {
					return;
				}
				// Any Content-Encoding element equal to "gzip", in any case, makes the entity
				// decompress when read.
				for (HeaderElement element : encoding.getElements()) {
					if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
						response.setEntity(new InflatingEntity(response
								.getEntity()));
						break;
					}
				}
			}
		});

		return client;
	}

	/**
	 * Produces "package/versionName (versionCode) (gzip)", or null if the package info cannot be
	 * found.
	 */
	private static String buildUserAgent(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);

			return info.packageName + "/" + info.versionName
					+ " (" + info.versionCode + ") (" + ENCODING_GZIP + ")";

		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Each getContent call wraps the raw stream in a GZIPInputStream. The length is reported as -1
	 * because the declared length is the compressed size.
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			return -1;
		}
	}

	/**
	 * Hashes src, in the platform charset, with SHA-1 into a name like "bitmap_<40 hex>.tmp" in
	 * the cache directory. Returns null if SHA-1 is unavailable, which writetoCacheFile and
	 * fetchImage treat as no caching.
	 */
	public static File getCachedFile(String src, Context context) {
		File cacheFile = null;
		try {
			final MessageDigest digest = MessageDigest
					.getInstance("SHA-1");
			digest.update(src.getBytes());
			final String key = bytesToHexString(digest.digest());
			cacheFile = new File(new ResourceUtils(context)
					.getDiskCacheDir(true) + "bitmap_" + key + ".tmp");

		} catch (NoSuchAlgorithmException e) {
			Log.w("IMG_URL", e.getMessage());
		}
		return cacheFile;
	}

	/**
	 * A null file is a no-op. Parent folders are created, and FileOutputStream truncates any old
	 * contents. Open and write errors are only logged, but an error while closing is thrown to the
	 * caller.
	 */
	public static void writetoCacheFile(byte[] data, File file)
			throws IOException {
		if (null == file) {
			return;
		}
		FileOutputStream outputStream = null;
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			outputStream.write(data);

		} catch (FileNotFoundException e) {
			Log.w("IMG_URL",
					"Error writing to bitmap cache: " + file.toString(), e);
		} catch (IOException e) {
			Log.w("IMG_URL",
					"Error writing to bitmap cache: " + file.toString(), e);
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}
	
	/**
	 * PNG is lossless and ignores the quality value. Base64.DEFAULT breaks the output into lines,
	 * so the string contains newlines.
	 */
	public static String bitMapToString(Bitmap bitmap){
		ByteArrayOutputStream baos = null;
		try{
			 baos = new  ByteArrayOutputStream();
			 bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			 byte [] b = baos.toByteArray();
			 return Base64.encodeToString(b, Base64.DEFAULT);
		}finally {
			try {
				if(baos != null)
					baos.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
}
