package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * a FrameShape class represents an Frame Shape object in iAd format.
 *
 */
public class FrameShape implements Serializable {
    /**
     * Package-private: only code in this package can read them directly.
     */
    double x, y, width, height;
}
