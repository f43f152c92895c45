package com.brilanex.app_sdk.data.cms_objects;

import com.brilanex.app_sdk.loggers.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * an ActionSet class represents an ActionSet object in CMS.
 *
 */
public class ActionSet implements Serializable {

	private static final String TAG = "ActionSet";

	private static final long serialVersionUID = 3217545837804961927L;
	/**
     * Server GUID.
     */
	public String ActionSetID;
    /**
     * Server Action Set Status.
     */
	public int ActionSetStatus;
	/**
     * Server Action Set Type.
     */
	public int ActionSetType;
	/**
     * Server Action Set Image.
     */
	public String ActionSetImage;
	/**
     * Server Action Set Name.
     */
	public String ActionSetName;
    /**
     * Server Action Set Order.
     */
	public int ActionSetOrder;
	private ActionSetAction[] ActionSetActions = null;

	/**
	 * Becomes true only after a successful sort, so a null array is checked again on every call.
	 */
	private boolean mIsSortedActionSetAction = false;

	/**
     * get the ActionSetActions, sorted by their order on first access.
     * @return an {@link ActionSetAction}[], or null if none are set.
     */
	public ActionSetAction[] getActionSetActions() {
		if (!mIsSortedActionSetAction) {
			if (ActionSetActions == null) {
				Log.debug(TAG, "getActionSetActions() Error: ActionSetActions == null");
			} else {
				// Sorts the field's own array in place, ascending by ActionOrder, so any other
				// holder of this array reference sees the new order too.
				Arrays.sort(ActionSetActions, new Comparator<ActionSetAction>() {

					@Override
					public int compare(ActionSetAction object1, ActionSetAction object2) {
						return object1.compareTo(object2);
					}
				});
				mIsSortedActionSetAction = true;
			}
		}
		return ActionSetActions;
	}
}
