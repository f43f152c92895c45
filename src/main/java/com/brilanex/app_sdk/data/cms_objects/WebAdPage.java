package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * A WebAdPage class represents a WebAd object for iAd format.
 *
 */
public class WebAdPage implements Serializable {
	
	/** The indexPage. */
	public String indexPage;
	
	public String version;
	
	public MetaData metadata;
	
	/**
	 * No default array is created, so pages stays null until assigned.
	 */
	public Page[] pages;
	
	/**
	 * The Class MetaData.
	 */
	public static class MetaData implements Serializable {
		/**
		 * All metadata fields are plain strings without defaults, so each may be null.
		 */
		public String campaignName;
		public String contentUuid;
		public String campaignUuid;
		public String campaignGroupName;
		public String campaignGroupUuid;
		public String accountName;
		public String accountUuid;
		public String contentType;
		public String contentName;
	}
	
	/**
	 * The Class Page.
	 */
	public static class Page implements Serializable {
		public String id;
		public String name;
		/**
		 * Nested classes are static and Serializable, so a WebAdPage serializes together with its
		 * pages and actions.
		 */
		public WebAdAction[] actions;
		public String background;
	}
}
