/*
 * Holds one action inside an action set, keeping its order and button position and size as strings
 * that the getters turn back into ints. compareTo ranks actions by that order, which is what
 * ActionSet.getActionSetActions sorts on. Each getter parses its string and falls back to 0 if the
 * text is not an integer. Each setter stores the int as text.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.Map;

/**
 * an ActionSetAction class represents an Server ActionSetAction object in CMS.
 *
 */
public class ActionSetAction implements Serializable, Comparable<ActionSetAction> {

    private static final long serialVersionUID = -4376608860462389516L;
	public String ActionSetID;
	public String ActionID;
    public String ActionName;
	int ActionStatus;

	private String ActionOrder = "0";
	@Override
    public int compareTo(ActionSetAction asa) {
		// Boxes this order and compares it with the other's unboxed order, giving ascending order:
		// orders 2 and 5 compare negative.
		return Integer.valueOf(getActionOrder()).compareTo(asa.getActionOrder());
	}

	public int getActionOrder() {
		int ActionOrder_int = 0;
		try {
            ActionOrder_int = Integer.parseInt(ActionOrder);
		} catch (Exception e) {    
			// A value such as "abc" or null lands here. The method returns 0 and rewrites the
			// field to "0" so that later calls parse it without failing.
			ActionOrder = String.valueOf(ActionOrder_int);
		}
		return ActionOrder_int;
	}
	public void setActionOrder(int ActionOrder) {
		this.ActionOrder = String.valueOf(ActionOrder);
	}
    
    /**
     * The X, Y, width and height fields below follow the same pattern as the order field: each
     * defaults to "0" and has a getter that resets bad text to 0.
     */
    private String ActionButtonPosX = "0";
    public int getActionButtonPosX() {
        int ActionButtonPosX_int = 0;
        try {
            ActionButtonPosX_int = Integer.parseInt(ActionButtonPosX);
        } catch (Exception e) {    
            ActionButtonPosX = String.valueOf(ActionButtonPosX_int);
        }
        return ActionButtonPosX_int;
    }
    public void setActionButtonPosX(int ActionButtonPosX) {
        this.ActionButtonPosX = String.valueOf(ActionButtonPosX);
    }
    
    private String ActionButtonPosY = "0";
    public int getActionButtonPosY() {
        int ActionButtonPosY_int = 0;
        try {
            ActionButtonPosY_int = Integer.parseInt(ActionButtonPosY);
        } catch (Exception e) {    
            ActionButtonPosY = String.valueOf(ActionButtonPosY_int);
        }
        return ActionButtonPosY_int;
    }
    public void setActionButtonPosY(int ActionButtonPosY) {
        this.ActionButtonPosY = String.valueOf(ActionButtonPosY);
    }
    
    private String ActionButtonWidth = "0";
    public int getActionButtonWidth() {
        int ActionButtonWidth_int = 0;
        try {
            ActionButtonWidth_int = Integer.parseInt(ActionButtonWidth);
        } catch (Exception e) {    
            ActionButtonWidth = String.valueOf(ActionButtonWidth_int);
        }
        return ActionButtonWidth_int;
    }
    public void setActionButtonWidth(int ActionButtonWidth) {
        this.ActionButtonWidth = String.valueOf(ActionButtonWidth);
    }
    
    private String ActionButtonHeight = "0";
    public int getActionButtonHeight() {
        int ActionButtonHeight_int = 0;
        try {
            ActionButtonHeight_int = Integer.parseInt(ActionButtonHeight);
        } catch (Exception e) {    
            ActionButtonHeight = String.valueOf(ActionButtonHeight_int);
        }
        return ActionButtonHeight_int;
    }
    public void setActionButtonHeight(int ActionButtonHeight) {
        this.ActionButtonHeight = String.valueOf(ActionButtonHeight);
    }
    
    public Map<String, Object> paramsValues;
}
