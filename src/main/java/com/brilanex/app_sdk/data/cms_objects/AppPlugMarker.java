package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * an AppPlugMarker class represents an Server AppPlugMarker object in CMS.
 *
 */
@SuppressWarnings("unused")
public class AppPlugMarker implements Serializable {

	private static final String TAG = "AppPlugMarker";
	/**
     * Server GUID.
     */
	public String AppPlugMarkerID;
	/**
     * Server Marker name.
     */
	public String MarkerName;
	/**
     * Server Marker GUID.
     */
	public String MarkerID;
	/**
     * Server PlugID.
     */
	public int PlugID;
	/**
     * Server Plugged Marker Status.
     */
	public int AppPlugMarkerStatus;
	/** 
	 * Server Marker object.
     */
	public Marker marker;
	/** 
	 * Server ActionSet array.
     */
	public ActionSet[] ActionSets;
	/**
     * Server PersonalInfo object.
     */
	public PersonalInfo personalInfo;
	public String VoucherCode;
	public String IsDemoMarker;
	public String RawData;
	
	/**
	 * get an ActionSet by Order.
	 * @param ActionSetOrder the wanted ActionSetOrder.
	 * @return the matching {@link ActionSet}, the first one if none matches, or null if there are none.
	 */
	public ActionSet getActionSetByOrder(int ActionSetOrder) {
		if ((ActionSets == null) || (ActionSets.length == 0))
			return null;
		
		for (ActionSet as : ActionSets) {
			// The first set in array order with a matching ActionSetOrder wins when several share
			// one value.
			if (as.ActionSetOrder == ActionSetOrder) {
				return as;
			}
		}
		
		// With no match, array position decides: element 0 is returned even if its order differs.
		return ActionSets[0];
	}
	
	/**
	 * get an ActionSet by ActionSetID.
	 * @param ActionSetID the wanted ActionSetID.
	 * @return an {@link ActionSet} an object, or null if nothing found.
	 */
	public ActionSet getActionSetByID(String ActionSetID) {
		if (ActionSetID == null)
			return null;
		
		// Precondition: ActionSets must be non-null and every element needs a non-null
		// ActionSetID, or a NullPointerException is thrown.
		for (ActionSet as : ActionSets) {
			if (as.ActionSetID.equals(ActionSetID)) {
				return as;
			}
		}
		return null;
	}
	
	/**
	 * equals function.
	 * @param apm the AppPlugMarker to compare with.
	 * @return true if the AppPlugMarkerIDs are the same, false otherwise.
	 */
	public boolean equals(AppPlugMarker apm) {
		// This overloads rather than overrides Object.equals, so collections and hashCode() ignore
		// it. Requires non-null apm and AppPlugMarkerID.
		return AppPlugMarkerID.equals(apm.AppPlugMarkerID);
	}
	
	/**
	 * copy the data of another AppPlugMarker into this object.
	 * @param apm the AppPlugMarker to copy from.
	 */
	public void copy(AppPlugMarker apm) {
		// Shallow copy: marker and ActionSets are shared with apm, not cloned. personalInfo is not
		// copied and keeps this object's value.
		AppPlugMarkerID = apm.AppPlugMarkerID;
		AppPlugMarkerStatus = apm.AppPlugMarkerStatus;
		PlugID = apm.PlugID;
		MarkerID = apm.MarkerID;
		MarkerName = apm.MarkerName;
		marker = apm.marker;
		ActionSets = apm.ActionSets;
		VoucherCode = apm.VoucherCode;
		IsDemoMarker = apm.IsDemoMarker;
		RawData = apm.RawData;
	}

	/**
	 * get the Marker value.
	 * @return The Marker value, or sixteen zeros if there is none.
	 */
	public String getMarkerID16() {
		if ((marker == null) || (marker.MarkerValue == null))
			return "0000000000000000";
		return marker.MarkerValue;
	}
	
	/**
	 * check if is BrilanexMeMarker.
	 * @return true for is BrilanexMeMarker, false for not.
	 */
	public boolean isBrilanexMeMarker() {
		// Case-insensitive prefix match. A null name means not a BrilanexMe marker.
		return (MarkerName != null && MarkerName.toLowerCase().startsWith("brilanex.me"));
	}
}
