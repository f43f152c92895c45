/*
 * Maps CMS codes to enum constants. The int lookups index by declaration position and use a
 * fallback for ids out of range, so reordering constants changes which code maps where.
 */
package com.brilanex.app_sdk.data.cms_objects;

public class Enums {

	/**
	 * type of Action Set.
	 */
	public enum ActionSetType {
        Unknown,
        InteractiveAd,
        ActionsSequence,
        ActionMenu;
		/**
		 * For example, 2 gives ActionsSequence, while -1 or 4 gives Unknown.
		 */
		public static ActionSetType get(int id) {
			if (id < 0 || id >= values().length)
				return Unknown;
			return values()[id];
		}
	}
	
	public enum ParameterTypes {
		Unknown, // 0
		Phone, // 1
		URL, // 2
		Address, // 3
		CalendarEventTitle, // 4
		CalendarAddress, // 5
		ActionSetID; // 6
		public static ParameterTypes get(int id){
			if (id < 0 || id >= values().length)
				return Unknown;
			return values()[id];
		}
	}
	
	public enum ActionID {
        Unknown(),
        Phone("1","PHONE"),
        WWW_Link("2","URL"),
        NavigateToAddress("3","NAVIGATE"),
        AddToCalendar("4","ADD_TO_CALENDAR"),
        LoadActionSet("5"),
        GoBackToPreviousInteractiveAd("6"),
        PushPage("PUSH_PAGE"),
        PopPage("POP_PAGE"),
        ReturnToCamera("7", "CLOSE_AD", "CLOSE"),
        ConditionalIAD("8"),
        mediaURL("9"),
        AddContact("10", "SAVE_CONTACT"),
        Data("DATA"),
        CONTENT_LOAD("CONTENT_LOAD");
	      	        
	    private String[] mActionStringArr;

	    ActionID(String... actionStrings) {
	        mActionStringArr = actionStrings;
	    }
	    /**
	     * Checks every constant's strings in declaration order, ignoring case, and returns the
	     * first match, so "close" gives ReturnToCamera. Unknown has no strings and is only
	     * returned as the fallback. A null argument matches nothing.
	     */
	    public static ActionID get(String actionString) {
	        for (ActionID aid : values()) {
	            for (String sa : aid.mActionStringArr) {
	            	if (sa.equalsIgnoreCase(actionString))
	            		return aid;
	            }
	        }
	        return Unknown;
	    }
	}
	
	public enum BrilanexMeMarkerContentType {
		Link ,
		Photo,
		iAd,
		BusinessCard;
		public static BrilanexMeMarkerContentType get(int id){
			// The fallback here is Photo, not the first constant Link, so 5 gives Photo.
			if (id < 0 || id >= values().length)
				return Photo;
			return values()[id];
		}
	}
}
