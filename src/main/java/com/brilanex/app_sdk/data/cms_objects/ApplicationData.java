package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.HashMap;

/**
 * an Application Data class represents an Server Application object in CMS.
 *
 */
public class ApplicationData implements Serializable {
    /**
     * Fixed serialVersionUID keeps stored ApplicationData readable; the MarkerSet values in
     * AppMarkersSet must stay Serializable too.
     */
    private static final long serialVersionUID = -1353632635909655385L;
    /**
     * Server Token.
     */
    public String ApplicationToken;
    /**
     * Server GUID.
     */
    public String ApplicationID;
    /**
     * Server MarkerSet(s).
     */
    public HashMap<String, MarkerSet> AppMarkersSet;
    /**
     * Server raw data.
     */
    public String RawData = "";
}
