// Stand-in for the Pgyer SDK's build description (not served): the latest build the update endpoint names.
package com.pgyersdk.update.javabean;

public class AppBean {
    private final int versionCode;
    private final String versionName;
    private final String downloadURL;
    private final boolean shouldForceToUpdate;

    public AppBean(int versionCode, String versionName, String downloadURL, boolean shouldForceToUpdate) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadURL = downloadURL;
        this.shouldForceToUpdate = shouldForceToUpdate;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public boolean isShouldForceToUpdate() {
        return shouldForceToUpdate;
    }
}
