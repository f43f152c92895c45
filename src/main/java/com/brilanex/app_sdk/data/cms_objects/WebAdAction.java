package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.Map;

/**
 * A WebAdAction class represents an Action object in iAd format.
 *
 */

public class WebAdAction implements Serializable {
	/**
     * Server GUID.
     */
	public String id;
	public String actionType;
	public int status;
	/**
	 * params and frameShape are not created here and stay null until assigned.
	 */
	public Map<String, Object> params;
	public FrameShape frameShape;
}
