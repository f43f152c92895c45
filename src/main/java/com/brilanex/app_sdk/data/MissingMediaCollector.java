/*
 * Walks a marker set once, at construction. It gathers each action set's image URL and each
 * mediaURL action's URL, and keeps both the full lists and the subsets not yet cached, for
 * MissingImagesLoader. Image cache state comes from DataManager and media cache state from
 * HttpProxyCacheServer. Media is gathered only when the cache type says audio and video are
 * cached. The getters return the live lists.
 */
package com.brilanex.app_sdk.data;

import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.videocache.HttpProxyCacheServer;

import java.util.ArrayList;
import java.util.Map;

public class MissingMediaCollector {
	private ArrayList<String> imageUrls        = new ArrayList<>();
	private ArrayList<String> missingImageUrls = new ArrayList<>();
	private ArrayList<String> mediaUrls        = new ArrayList<>();
	private ArrayList<String> missingMediaUrls = new ArrayList<>();

	public MissingMediaCollector(MarkerSet markerSet) {
		collect(markerSet);
	}

	private void collect(MarkerSet markerSet) {
		// A null set or a null marker list leaves all four lists empty.
		if (markerSet == null || markerSet.AppPlugMarkers == null) {
			return;
		}
		final DataManager dataManager = DataManager.getInstance();
		final SettingsHelper settingsHelper = SettingsHelper.getInstance();
		for (AppPlugMarker appPlugMarker : markerSet.AppPlugMarkers) {
			if (appPlugMarker.ActionSets == null) {
				continue;
			}
			for (ActionSet actionSet : appPlugMarker.ActionSets) {
				String imageUrl = actionSet.ActionSetImage;
				// URLs of four characters or fewer are skipped, and repeats are dropped, so
				// imageUrls holds each URL once. missingImageUrls is always a subset of it.
				if (imageUrl != null && imageUrl.length() > 4 &&
						!imageUrls.contains(imageUrl)) {

					imageUrls.add(imageUrl);
					if (!dataManager.isCached(imageUrl)) {
						missingImageUrls.add(imageUrl);
					}

				}
				// The cache setting is read again for each action set.
				if (settingsHelper.getCacheType().
						cacheAudioVideo()) {
					try {
						ActionSetAction[] actionSetActions = actionSet.getActionSetActions();
						final HttpProxyCacheServer proxy = HttpProxyCacheServer.getInstance();
						if (actionSetActions != null) {
							for (ActionSetAction action : actionSetActions) {
								if (Enums.ActionID.get(action.ActionID) == Enums.ActionID.mediaURL &&
										action.paramsValues != null
										&& (action.paramsValues instanceof Map)) {
									Map map = (Map)action.paramsValues;
									try {
										// A missing "mediaURL" key makes toString throw. The inner
										// catch logs this and skips only that action. Unlike
										// images, media URLs are not deduplicated, so a URL used
										// twice is counted twice.
										String mediaUrl = map.get("mediaURL").toString();
										if (mediaUrl != null && mediaUrl.length() > 0) {
											mediaUrls.add(mediaUrl);
											if (!proxy.existInCache(mediaUrl)) {
												missingMediaUrls.add(mediaUrl);
											}
										}
									} catch (Exception e) {
										Log.error("MissingImagesLoader", "mediaURL param error",
												e);
									}
								}
							}
						}
					} catch (Exception e) {
						// Failures getting the actions or the proxy are logged here, and the rest
						// of this action set's media is skipped.
						Log.error("MissingImagesLoader", "", e);
					}
				}
			}
		}
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public ArrayList<String> getMissingImageUrls() {
		return missingImageUrls;
	}

	public ArrayList<String> getMediaUrls() {
		return mediaUrls;
	}

	public ArrayList<String> getMissingMediaUrls() {
		return missingMediaUrls;
	}
}
