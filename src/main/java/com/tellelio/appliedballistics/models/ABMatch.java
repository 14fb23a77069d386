/*
 * Plain data holder for one match: identifiers, text fields, location with coordinates, its
 * stages, type, weight and event date.
 */
package com.tellelio.appliedballistics.models;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ABMatch {
    public int matchId;
    public int accountId;

    public String name;
    public String description;

    public String notes;
    public String location;
    public double lat;
    public double lon;
    public String extra;

    public List<ABStage> stages;

    public int type;
    public int weight;
    public Date eventDate;

    public Boolean isPrivate = true;

    /**
     * Every new instance, through either constructor, gets a fresh random UUID string; isPrivate
     * starts true.
     */
    public String guid = UUID.randomUUID().toString();

    public ABMatch() {

    }
    public ABMatch(int matchId) {
        this.matchId = matchId;
    }

}
