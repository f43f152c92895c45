package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * a Marker class represents an Server Marker object in CMS.
 *
 */
public class Marker implements Serializable {

	private static final long serialVersionUID = 5326201356633753057L;
	/**
	 * Server Marker Value.
	 */
	public String MarkerValue;
    /**
	 * Server Marker Name.
	 */
	public String MarkerName;
	
	@Override
	public String toString() {
		// Gives "name,value". A missing field prints as "null".
		return MarkerName + "," + MarkerValue;
	}
}
