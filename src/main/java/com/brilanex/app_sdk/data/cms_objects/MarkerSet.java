package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * an Marker Set class - represents a Marker Set in CMS.
 *
 */
public class MarkerSet implements Serializable{
	/**
	 * Not initialised here, so it stays null until assigned.
	 */
	public AppPlugMarker[] AppPlugMarkers;
}
