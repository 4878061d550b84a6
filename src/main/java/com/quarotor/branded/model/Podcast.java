/*
 * A Realm-stored podcast episode with a show title and an episode title, the two values Analytics
 * puts into its podcast event parameters.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A podcast episode, as the analytics events report it.
 */
public class Podcast extends RealmObject {

    private String title;
    private String episodeTitle;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }
}
