package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The station's on-air host, as the site's home page lists it.
 */
public class OnAir extends RealmObject {

    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
