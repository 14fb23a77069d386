/*
 * Plays one podcast episode chosen on the list screen, which passes it in through the static
 * podcast and watchTitle fields. onCreate binds views and fills in the episode text. The players
 * are built only when an ACTION_STREAM_URL_RECEIVED broadcast supplies the stream url; then a main
 * and a floating ExoPlayer each load that HLS stream with an X-App-Token header. The main player
 * resumes from saved progress, and a half-second loop on the main looper saves the position each
 * time it crosses a ten-second boundary. On leaving, the floating player takes over in
 * picture-in-picture, and finish releases both players and ends the loop.
 */
package com.tellelio.appliedballistics.podcasts;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.MainActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.ABPodcast;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.Log;
import com.telradex.common.Utilities;

import java.util.Collections;
import java.util.Map;

public class PodcastWatchActivity extends ABMobileNavigationBaseActivity {
    /**
     * Set by the caller before this activity starts. setInitialViews dereferences podcast, so it
     * must be non-null by onCreate.
     */
    public static String watchTitle;
    public static ABPodcast podcast;
    ExoPlayer player;
    ExoPlayer playerFloating;

    PlayerView playerView;
    PlayerView playerViewFloating;
    LinearLayout ll_sort_options;
    TextView tv_watch_title;
    TextView tv_watch_desc;
    TextView tv_watch_episode_title;
    TextView tv_podcast_date;

    public PodcastWatchActivity() {
        super(R.layout.activity_podcast_watch);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A value of -1 makes lastTriggerSecond / 10 equal 0 under integer division, so the first save
     * happens when playback reaches 10 seconds, not at the start.
     */
    private long lastTriggerSecond = -1;

    private final Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                long currentSeconds = player.getCurrentPosition() / 1000;

                // Saves when the ten-second bucket changes, in either direction. After a save at
                // 12 s (bucket 1), nothing is saved until 20 s. A seek back from 45 s to 30 s
                // moves from bucket 4 to 3 and also saves.
                if ((currentSeconds / 10) != (lastTriggerSecond / 10)) {
                    lastTriggerSecond = currentSeconds;
                    podcastManager.saveProgressIfNeeded(lastTriggerSecond, podcast.id);
                }

                // The loop reposts itself every 500 ms whether or not the player is playing; only
                // stopTracking ends it.
                handler.postDelayed(this, 500);

            } else {
                handler.postDelayed(this, 500);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closing goes to MainActivity with the learn page and finishes, and finish releases the
        // players.
        findViewById(R.id.iv_close).setOnClickListener(new HapticOnClickListener(v -> {
            updateOpenPage("PAGE_LEARN");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            PodcastWatchActivity.this.finish();
        }));

        setupBindings();
        setInitialViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String PAGE = "PAGE_LEARN";

        updateOpenPage(PAGE);

        IntentFilter filters = new IntentFilter();
        filters.addAction("ACTION_TRIGGER_REFRESH");
        filters.addAction("ACTION_STREAM_URL_RECEIVED");
        registerReceiver(receiver,filters, Context.RECEIVER_NOT_EXPORTED);
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept until destroy: the stream address is sent once and may arrive while paused.
        unregisterReceiver(receiver);
    }

    @Override
    public void onUserLeaveHint() {
        // The players are built only when the stream address arrives.
        if (player == null) return;
        // The floating player is moved to the main player's position before the main one pauses,
        // so playback continues from the same point in the floating view.
        playerViewFloating.setVisibility(View.VISIBLE);
        playerFloating.seekTo(player.getCurrentPosition());

        player.pause();
        playerFloating.play();
        playerViewFloating.setVisibility(View.VISIBLE);

        // Enter picture-in-picture mode
        enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }

    @Override
    public void finish() {
        super.finish();
        // Releasing after super.finish and nulling the fields makes a second finish skip them.
        // stopTracking ends the loop, which would otherwise keep posting itself after the players
        // are gone.
        if (player != null) {
            player.release();
            player = null;
            Log.d("debug", "player released...");
        }
        if (playerFloating != null) {
            playerFloating.release();
            playerFloating = null;
        }
        stopTracking();
    }

    private void setupBindings() {
        tv_watch_title = findViewById(R.id.tv_watch_title);
        tv_watch_desc = findViewById(R.id.tv_watch_desc);
        tv_watch_episode_title = findViewById(R.id.tv_watch_episode_title);
        tv_podcast_date = findViewById(R.id.tv_podcast_date);
        playerView = findViewById(R.id.player_view);
        // The floating view is found by its tag anywhere in the window rather than by id.
        playerViewFloating = getWindow().getDecorView().findViewWithTag("player_view_floating");
    }

    private void setInitialViews() {
        tv_watch_episode_title.setText(watchTitle);
        tv_watch_title.setText(getString(R.string.watch_title));
        tv_watch_desc.setText(podcast.description);

        tv_podcast_date.setText(podcastManager.getLengthAndDateString(podcast.duration, podcast.released_at));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refresh();
    }

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;
            if (intent.getAction().equals("ACTION_STREAM_URL_RECEIVED")) {
                String url = intent.getStringExtra("url");
                try {
                    // Headers for secure stream
                    Map<String, String> headers = Collections.singletonMap("X-App-Token", podcastManager.getToken());

                    // Build data source factory
                    DefaultHttpDataSource.Factory dataSourceFactory =
                            new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers);

                    // Build HLS media source with secure stream
                    HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(url));


                    // Both players use the one data source factory, so every HTTP request from
                    // either carries the token header. The floating player gets its own media
                    // source built from the same url.
                    player = new ExoPlayer.Builder(PodcastWatchActivity.this).build();
                    playerFloating = new ExoPlayer.Builder(PodcastWatchActivity.this).build();
                    if (playerView == null)
                        playerView = findViewById(R.id.player_view);
                    playerView.setPlayer(player);
                    player.setMediaSource(hlsMediaSource);
                    player.prepare();
                    playerView.setVisibility(View.VISIBLE);

                    playerViewFloating.setPlayer(playerFloating);
                    playerFloating.setMediaSource(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url)));
                    playerFloating.prepare();
                    Log.d("debug", "player ready");
                    // progress goes straight to seekTo, which takes milliseconds. A value of 0 or
                    // less starts from the beginning.
                    if (podcast.progress > 0) {
                        player.seekTo(podcast.progress);
                    }
                    player.play();
                    startTracking();
                } catch (Exception ex) {}
            }
        }
    };

    public void refreshDisplayExternal() {
        Utilities.UIHandler.post(this::refresh);
    }

    public void startTracking() {
        // Runs the first tick at once on the main looper, and each tick then reposts itself.
        handler.post(timeUpdateRunnable);
    }

    public void stopTracking() {
        // removeCallbacks drops every pending post of timeUpdateRunnable, so a single call ends
        // the loop even if it was started more than once.
        handler.removeCallbacks(timeUpdateRunnable);
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
