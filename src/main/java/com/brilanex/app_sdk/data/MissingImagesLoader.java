/*
 * Preloads a collector's uncached image URLs into the image loader's disk cache, one at a time on
 * the calling thread, and reports progress through DataManager. Progress is the number of items
 * already present plus the images attempted so far, measured against the total of images and
 * media. Missing video URLs count toward the total but are not loaded here. Status text is sent
 * only while DataManager is idle and the CMS type is offline. Both entry points synchronize on the
 * instance.
 */
package com.brilanex.app_sdk.data;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.brilanex.app_sdk.loggers.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

class MissingImagesLoader {
	private ExecutorService                   executorService;
	private       DataManager           dataManager         = DataManager.getInstance();
	private       SettingsHelper        settingsHelper      = SettingsHelper.getInstance();
	/**
	 * A tiny decode target keeps memory use low, since only the disk copy matters.
	 */
	private final ImageSize             imageSize           = new ImageSize(5, 5);
	/**
	 * Disk caching on and memory caching off, so a preload fills the disk cache without holding
	 * bitmaps.
	 */
	private final DisplayImageOptions displayOptions      = new DisplayImageOptions.Builder().cacheOnDisk(true)
																						.cacheInMemory(false).
																								considerExifParams(true).
																								resetViewBeforeLoading(false).build();

	synchronized void preloadImages(MissingMediaCollector mediaUrls) {
		final int totalMediaCount = mediaUrls.getImageUrls().size() + mediaUrls.getMediaUrls().size();
		final LinkedBlockingQueue<String> imagesPreloadQueue = new
																	   LinkedBlockingQueue<String>();
		final int missingImagesCount = mediaUrls.getMissingImageUrls().size();
		final int missingVideoCount = mediaUrls.getMissingMediaUrls().size();
		// Example: 10 images plus 2 media with 3 images and 1 video missing gives 12 - 3 - 1 = 8
		// already present.
		final int loadedImagesCount = totalMediaCount - missingImagesCount - missingVideoCount;

		// When nothing is missing, progress is reported as total/total, which prints the finished
		// message.
		if (missingImagesCount == 0 && missingVideoCount == 0) {
			reportProgress(totalMediaCount, totalMediaCount);
			return;
		}
		for (int i = 0, mediaUrlsSize = missingImagesCount; i < mediaUrlsSize; i++) {

			String imgPath = mediaUrls.getMissingImageUrls().get(i);
			try {
				// loading the image fills the disk cache; the bitmap itself is not needed
				Bitmap preloadedBitmap = ImageLoader.getInstance().loadImageSync(imgPath,
						imageSize, displayOptions);
				if (preloadedBitmap != null) {
					preloadedBitmap.recycle();
				}
			} catch (Exception ignored) {
			}
			// The URL is queued even when loading threw, so progress advances once per attempt.
			// With the example above it reads 9/12, 10/12 and 11/12.
			imagesPreloadQueue.add(imgPath);
			reportProgress(loadedImagesCount + imagesPreloadQueue.size(), totalMediaCount);
		}

	}


	private void reportProgress(final int current, final int total) {
		if (dataManager.getState() == DataManager.State.Idle && settingsHelper.getCmsType().isOffline()) {
			// When current equals total the message is "Preloaded finished"; otherwise it is, for
			// example, "Preloaded (9/12)".
			dataManager.sendDataUpdateStatus("Preloaded " + (current == total ? "finished" : ("(" + (current) + "/" + total + ")")));
		}
	}

	synchronized void stopExecutor() {
		try {
			// Shuts down a running executor and drops the reference. An exception here is logged,
			// not thrown.
			if (executorService != null && !executorService.isShutdown() &&
			!executorService.isTerminated()) {
				executorService.shutdownNow();
				executorService = null;
			}
		} catch (Exception e) {
			Log.error("MissingImagesLoader","loadMissingMedia failed to " +
					"stopExecutorService mExecutorService before creating a new one", e);
		}
	}

}
