/*
 * Serializable event holding one text message; the nested subclass adds no state, so it differs
 * from its parent only by type.
 */
package com.brilanex.app_sdk.model;

import java.io.Serializable;

public class MessageEvents implements Serializable {

    public final String message;

    public MessageEvents(String message){
        this.message = message;
    }

    public static class CmsDataLoadStatusListener extends MessageEvents implements Serializable{
        public CmsDataLoadStatusListener(String message) {
            super(message);
        }
    }
}
