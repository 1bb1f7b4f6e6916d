/*
 * Data object for the JSON reply of the version check; Gson fills each field from the snake_case
 * key named in its annotation, and the getters hand the values to the notification code.
 */
package com.taltevio.appnotification.lib;

import com.google.gson.annotations.SerializedName;

public class LabsAppVersionResponse {

    @SerializedName("latest_version")
    private String latestVersion;
    @SerializedName("application_url")
    private String applicationUrl;
    @SerializedName("changelog")
    private String changeLog;
    /**
     * Kept as text and shown as received, never parsed as a date.
     */
    @SerializedName("last_deployed")
    private String lastDeployed;

    public String getLatestVersion() {
        return this.latestVersion;
    }

    public void setLatestVersion(final String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getApplicationUrl() {
        return this.applicationUrl;
    }

    public void setApplicationUrl(final String applicationUrl) {
        this.applicationUrl = applicationUrl;
    }

    public String getChangeLog() {
        return this.changeLog;
    }

    public void setChangeLog(final String changeLog) {
        this.changeLog = changeLog;
    }

    public String getLastDeployed() {
        return this.lastDeployed;
    }

    public void setLastDeployed(final String lastDeployed) {
        this.lastDeployed = lastDeployed;
    }
}
