// Stand-in for Umeng update's UpdateResponse: the latest version that the app's server reports.
package com.umeng.update;

public class UpdateResponse {
    public final int versionCode;
    public final String version;
    public final String path;

    public UpdateResponse(int versionCode, String version, String path) {
        this.versionCode = versionCode;
        this.version = version;
        this.path = path;
    }
}
