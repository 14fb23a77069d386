/*
 * Data holder for one podcast episode's catalog details, media links, duration, release flag and
 * playback progress.
 */
package com.tellelio.appliedballistics.models;

public class  ABPodcast {
    public int id;
    public String title;
    public String description;

    public String category;
    public String tags;
    public String createdDate;
    public String released_at;

    public String s3thumbnail;
    public String s3preview;

    public int duration;
    public int isReleased = 0;
    public long progress = 0;

    public ABPodcast() {

    }

    /**
     * The boolean argument is not read; any call fills the same fixed sample episode, leaving
     * category, createdDate and progress at their defaults.
     */
    public ABPodcast(boolean sample) {
        id = 1;
        title = "#01 - Twist Rate and Muzzle Velocity";
        description = "Alex and Sam go over Chapter 1 of Modern Advancements in Long Range Shooting - Volume 1: Twist Rate and Muzzle Velocity. The main question under investigation is how muzzle velocity is affected by twist rate. We discuss how it was tested, the results analysis, and what you need to know to make smart decisions on this topic.";

        s3thumbnail = "https://media.example/videos/1/TNw6sNJbhoxC7eUXH9JzRlQGkLF8CKWbG47eHN8I.jpg";
        s3preview = "https://media.example/videos/1/lCN2cWFEzlCIY5mccPTCYlWOABb59RBb6Smyddi3.mp4";

        isReleased = 0;
        duration = 2151;

        tags = "Podcast";
        released_at = "2025-05-30 16:21:57";
    }
}
