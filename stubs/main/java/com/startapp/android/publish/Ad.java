// Stand-in for StartApp's Ad: the placeholder ads never fail, so there is no error message.
package com.startapp.android.publish;

public class Ad {
    public String getErrorMessage() {
        return null;
    }
}
