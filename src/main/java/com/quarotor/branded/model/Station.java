package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A station of the multi-station radioPup app.
 */
public class Station extends RealmObject {

    private String stationTagline;
    private String stationLogo;
    private String stationUrl;
    /**
     * When the station was last played, in milliseconds; the largest is the most recent.
     */
    private long lastPlayed;

    public String getStationTagline() {
        return stationTagline;
    }

    public void setStationTagline(String stationTagline) {
        this.stationTagline = stationTagline;
    }

    public String getStationLogo() {
        return stationLogo;
    }

    public void setStationLogo(String stationLogo) {
        this.stationLogo = stationLogo;
    }

    public String getStationUrl() {
        return stationUrl;
    }

    public void setStationUrl(String stationUrl) {
        this.stationUrl = stationUrl;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
