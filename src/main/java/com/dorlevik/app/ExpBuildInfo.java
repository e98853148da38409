/*
 * Mutable holder of build details with one getter and one setter per field, which store and return
 * values as given, with no validation or derived state.
 */
package com.dorlevik.app;

public class ExpBuildInfo {

    /**
     * The String fields start as null, so their getters return null until the matching setter
     * runs.
     */
    private String buildName;
    private String buildId;
    /**
     * The long time fields default to 0 until set, and nothing here keeps buildTimeMin at or below
     * buildTimeMax or ties either one to buildTime.
     */
    private long buildTime;
    private long buildTimeMin;
    private long buildTimeMax;
    private String orgProjectName;

    /**
     * Kept separately from buildId, and the class never compares or syncs the two.
     */
    private String latestBuildId;
    /**
     * Defaults to 0 if setId is never called, so a 0 cannot tell an unset id from a real one.
     */
    private int id;

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public long getBuildTimeMin() {
        return buildTimeMin;
    }

    public void setBuildTimeMin(long buildTimeMin) {
        this.buildTimeMin = buildTimeMin;
    }

    public long getBuildTimeMax() {
        return buildTimeMax;
    }

    public void setBuildTimeMax(long buildTimeMax) {
        this.buildTimeMax = buildTimeMax;
    }

    public String getOrgProjectName() {
        return orgProjectName;
    }

    public void setOrgProjectName(String orgProjectName) {
        this.orgProjectName = orgProjectName;
    }

    public String getLatestBuildId() {
        return latestBuildId;
    }

    public void setLatestBuildId(String latestBuildId) {
        this.latestBuildId = latestBuildId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
