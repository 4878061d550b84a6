/*
 * A Realm record holding the live stream's HLS URL, which AppHost stores for StreamService to
 * read.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The station's live stream player.
 */
public class StreamingPlayer extends RealmObject {

    private String hlsUrl;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
