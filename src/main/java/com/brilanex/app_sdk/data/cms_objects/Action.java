package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * an Action class represents an Action object in CMS.
 *
 */
public class Action implements Serializable {
    /**
     * Fixed serialVersionUID keeps stored Action objects readable; change it only to deliberately
     * reject the old serialized form.
     */
    private static final long serialVersionUID = -1779354021636896466L;
    /**
     * Server GUID.
     */
    public String ActionID;
    /**
     * Server Action Identifier.
     */
    public String ActionIdentifier;
    /**
     * Server Action Name.
     */
    public String ActionName;
    /**
     * Server Action Status.
     */
    public int ActionStatus;
}
