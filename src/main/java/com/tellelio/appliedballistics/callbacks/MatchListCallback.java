/*
 * Declares match-list actions keyed by match id, plus a forced refresh.
 */
package com.tellelio.appliedballistics.callbacks;

public interface MatchListCallback {
    void deleteMatch(String matchID);
    void viewMatch(String matchID);
    void editMatch(String matchID);
    void forceRefresh();
}
