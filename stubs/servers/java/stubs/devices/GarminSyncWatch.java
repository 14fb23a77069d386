/*
 * Stand-in for a Garmin watch on the new comms that keeps gun profiles and targets (test side),
 * on top of GarminWatch's link. Profiles sent by the app (:AG count, and per slot :AU, :AN, :AP, :AC, :AM,
 * :AV, then :AS) go into its ProfileStore, each frame acknowledged with :AK; the Garmin form of :AG
 * and the closing :AS carry no checksum. Asked for its profiles, it answers :GN with how many it
 * holds, and each :AD,slot with that profile's frames (:AU, :AN, :AP, :SC, :PS), one frame per :AK
 * from the app. Targets sent by the app (:RT clears them, :TD,number,range,azimuth,inclination,
 * speed sets one) are kept by number and acknowledged. It answers after the app's write has
 * completed, as a watch does over the air.
 */
package stubs.devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GarminSyncWatch extends GarminWatch {
    /** What the app sent to the watch. */
    public final ProfileStore profiles = new ProfileStore();
    /** What the watch holds for the app to download, slot 1 first. */
    public final List<ProfileStore.Gun> held = new ArrayList<>();

    /** The targets the app sent, by their number on the watch (from 1): range, azimuth, inclination, speed. */
    public final Map<Integer, double[]> targets = new ConcurrentHashMap<>();

    private final ConcurrentLinkedQueue<String> outgoing = new ConcurrentLinkedQueue<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "watch radio");
        t.setDaemon(true);
        return t;
    });

    public GarminSyncWatch(String name, String address, String deviceId, int solverLevel) {
        super(name, address, deviceId, solverLevel);
    }

    @Override
    protected void answer(String frame) {
        String command = frame.split(",")[0];
        boolean bare = frame.equals(":AS") || (command.equals(":AG") && frame.split(",").length == 2);
        if (!bare && !checksumOk(frame)) return;
        switch (command) {
            case ":AG":
            case ":AU":
            case ":AN":
            case ":AP":
            case ":AC":
            case ":AM":
            case ":AV":
            case ":AS":
                profiles.take(frame);
                later(() -> send(":AK"));
                break;
            case ":GN":
                later(() -> send(String.format(Locale.US, ":GN,%d", held.size())));
                break;
            case ":AD":
                int slot = Integer.parseInt(fields(frame)[0]);
                outgoing.clear();
                if (slot >= 1 && slot <= held.size()) outgoing.addAll(ProfileStore.download(held.get(slot - 1), slot));
                later(this::next);
                break;
            case ":AK":
                later(this::next);
                break;
            case ":RT":
                targets.clear();
                later(() -> send(":AK"));
                break;
            case ":TD":
                String[] f = fields(frame);
                targets.put(Integer.parseInt(f[0]), new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4])});
                later(() -> send(":AK"));
                break;
            default:
                super.answer(frame);
                break;
        }
    }

    /** The next frame of the profile being downloaded, if any. */
    private void next() {
        String frame = outgoing.poll();
        if (frame != null) send(frame);
    }

    /** Runs the answer once the app's write is done. */
    private void later(Runnable reply) {
        radio.execute(() -> {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
            reply.run();
        });
    }
}
