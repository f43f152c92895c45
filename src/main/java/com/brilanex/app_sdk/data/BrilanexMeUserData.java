/*
 * Holds a user's pin, marker identifiers and contact fields, and refreshes the contact fields from
 * one of three sources: another user record, a PersonalInfo, or a marker. The marker path fills
 * the names only when firstName is empty. It then lets AddContact action parameters overwrite
 * single fields.
 */
package com.brilanex.app_sdk.data;

import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.PersonalInfo;

import java.io.Serializable;
import java.util.Map;

public class BrilanexMeUserData implements Serializable {
	public Enums.BrilanexMeMarkerContentType markerContentType = Enums.BrilanexMeMarkerContentType.Photo;
	public String pin;
	public String markerValue;
	public String appPlugMarkerID;

	public String phone;
	public String firstName;
	public String lastName;
	public String email;
	public String website;
	public String company;

	public BrilanexMeUserData() {}

	/**
	 * copy constructor
	 */
	public BrilanexMeUserData(BrilanexMeUserData src) {
		// A null source leaves every field null except markerContentType, which keeps its Photo
		// default.
		if (src == null) { return; }

		this.pin = src.pin;
		this.markerValue = src.markerValue;
		this.appPlugMarkerID = src.appPlugMarkerID;
		this.markerContentType = src.markerContentType;
		this.phone = src.phone;
		this.firstName = src.firstName;
		this.lastName = src.lastName;
		this.email = src.email;
		this.website = src.website;
		this.company = src.company;
	}

	/**
	 * Returns true if Object is empty
	 */
	public boolean isEmpty() {
		// True when any one of the three identifying fields is null. Contact fields play no part,
		// and an empty string counts as present.
		return pin == null || markerValue == null || appPlugMarkerID == null;
	}

	/**
	 * Copies all six contact fields without checks, nulls included, so a source with a null phone
	 * clears this phone.
	 */
	public void updatePersonalInfo(BrilanexMeUserData src) {
		this.phone = src.phone;
		this.firstName = src.firstName;
		this.lastName = src.lastName;
		this.email = src.email;
		this.website = src.website;
		this.company = src.company;
	}

	public void updatePersonalInfo(PersonalInfo src) {
		this.phone = src.Phone;
		this.firstName = src.FirstName;
		this.lastName = src.LastName;
		this.email = src.EMail;
		this.website = src.Website;
		this.company = src.Company;
	}

	/**
	 * Runs two passes in order. First, personalInfo is applied only if firstName is null or empty.
	 * Then each AddContact action whose params are a Map overwrites only the fields whose key is
	 * present and non-null. Later actions win over earlier ones, and a map holding only "phone"
	 * changes only phone.
	 */
	public void updatePersonalInfo(AppPlugMarker src) {

		if (src.personalInfo != null) {
			if (this.firstName == null || this.firstName.length() == 0) {
				updatePersonalInfo(src.personalInfo);
			}
		}

		if (src.ActionSets != null) {
			for (ActionSet aSet : src.ActionSets) {
				for (ActionSetAction action: aSet.getActionSetActions()) {
					if (Enums.ActionID.get(action.ActionID) == Enums.ActionID.AddContact && action.paramsValues != null && (action.paramsValues instanceof Map) ){
						Map map = (Map)action.paramsValues;
						String temp;
						temp = toStringOrNull(map.get("firstName"));
						if (temp != null) {
							this.firstName = temp;
						}
						temp = toStringOrNull(map.get("phone"));
						if (temp != null) {
							this.phone = temp;
						}
						temp = toStringOrNull(map.get("lastName"));
						if (temp != null) {
							this.lastName = temp;
						}
						temp = toStringOrNull(map.get("email"));
						if (temp != null) {
							this.email = temp;
						}
						// The params key "url" feeds the website field.
						temp = toStringOrNull(map.get("url"));
						if (temp != null) {
							this.website = temp;
						}
						temp = toStringOrNull(map.get("company"));
						if (temp != null) {
							this.company = temp;
						}

					}
				}
			}
		}
	}

	/**
	 * Turns map values such as numbers into their string form, and keeps null so the caller can
	 * skip absent keys.
	 */
	private static String toStringOrNull(Object value) {
		return value != null ? value.toString() : null;
	}
}
