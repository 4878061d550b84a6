package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A named value that the app stores, such as the ad-free break label.
 */
public class Setting extends RealmObject {

    private String settingName;
    private String settingValue;

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
