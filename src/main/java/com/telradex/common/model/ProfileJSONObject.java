package com.telradex.common.model;

/**
 * Stored form of one local profile: the profile's own JSON with its type, its position in the list
 * (weight) and whether it was the active profile.
 */
public class ProfileJSONObject {
    private boolean active = false;
    private int weight = 0;
    private String type;
    private String profileJSON;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProfileJSON() {
        return profileJSON;
    }

    public void setProfileJSON(String profileJSON) {
        this.profileJSON = profileJSON;
    }
}
