package com.quarotor.branded.helper;

import com.quarotor.branded.model.Station;

import io.realm.Realm;

public class StationManager {

    /**
     * The most recently played station stored, or null.
     */
    public static Station getRecentStation() {
        Realm realm = Realm.getDefaultInstance();
        Station recent = null;
        for (Station station : realm.where(Station.class).findAll()) {
            if (recent == null || station.getLastPlayed() > recent.getLastPlayed()) {
                recent = station;
            }
        }
        realm.close();
        return recent;
    }

    /**
     * The site URL of the most recently played station.
     */
    public static String getStationUrl() {
        Station station = getRecentStation();
        return station != null ? station.getStationUrl() : null;
    }
}
