/*
 * Holds a person's name, company, phone, email and website as public string fields.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class PersonalInfo implements Serializable {
    public String PersonalInfoID;
    public String FirstName;
    public String LastName;
    public String Company;
    public String Phone;
    public String EMail;
    public String Website;
}
