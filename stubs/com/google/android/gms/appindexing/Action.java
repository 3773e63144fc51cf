/*
 * Stand-in for Google app indexing, a Google service no registry here serves:  an indexed action, which is
 * only built and handed on.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
