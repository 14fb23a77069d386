/*
 * Holds one stage of a match: its ids, text details, equipment, positions, round count, potential
 * points, time in seconds and its targets.
 */
package com.tellelio.appliedballistics.models;

import com.telradex.common.model.GPSTarget;

import java.util.List;

public class ABStage {
    private int stageID;
    private int matchID;

    private Integer accountID;
    private String guid;

    private String name;
    private String description;

    private String equipment;
    private String notes;

    private String positions;
    private int roundCount;
    private int potentialPoints;
    private int timeSeconds;

    private List<GPSTarget> targets;

    private String location;
    private String extra;

}
