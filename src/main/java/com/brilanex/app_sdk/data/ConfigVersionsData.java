/*
 * Serializable holder for an array of file names and a string-to-string map of account properties,
 * both starting empty rather than null.
 */
package com.brilanex.app_sdk.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConfigVersionsData implements Serializable
{
	private static final long serialVersionUID = -8006214310745235974L;
	public String[] filesList = new String[]{};
	public Map<String,String> accountProperties = new HashMap<String, String>();
 
}
