/*
 * Extends a copied user record with an update's file, link, marker set and marker. Setting a
 * non-null marker also refreshes the inherited contact fields from it.
 */
package com.brilanex.app_sdk.data;

import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

import java.io.File;
import java.io.Serializable;

public class BrilanexMeUpdateData extends BrilanexMeUserData implements Serializable {

	public File                 file;
	public String               link;
	public MarkerSet            iAdMarkerSet;
	private AppPlugMarker appPlugMarker;

	public BrilanexMeUpdateData(BrilanexMeUserData data) {
		super(data);
	}

	public AppPlugMarker getAppPlugMarker() {
		return appPlugMarker;
	}

	public void setAppPlugMarker(AppPlugMarker appPlugMarker) {
		// A null marker is ignored, so the stored marker and the contact fields keep their
		// previous values.
		if (appPlugMarker == null) { return; }
		this.appPlugMarker = appPlugMarker;
		updatePersonalInfo(appPlugMarker);
	}
}
