/*
 * Declares one callback that starts streaming a given podcast.
 */
package com.tellelio.appliedballistics.callbacks;

import com.tellelio.appliedballistics.models.ABPodcast;

public interface PodcastCallback {
    void startStreaming(ABPodcast podcast);
}
