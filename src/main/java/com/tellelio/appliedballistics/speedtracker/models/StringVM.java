/*
 * Holds an array of stages in a package-private field, initially null.
 */
package com.tellelio.appliedballistics.speedtracker.models;

public class StringVM {
    STStage[] stages;
}
