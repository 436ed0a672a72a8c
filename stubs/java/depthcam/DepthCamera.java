package depthcam;

/**
 * Stand-in for the depth camera of a Sunmi K2 and its SDK (a device, not available here): the
 * camera attached to this machine, if any, reports each distance it measures, in millimetres.
 */
public class DepthCamera {
    public interface DistanceListener {
        void onDistance(int millimetres);
    }

    private static DepthCamera attached;
    private DistanceListener listener;

    /** Plugs a camera into this machine (null unplugs it). */
    public static synchronized void attach(DepthCamera camera) {
        attached = camera;
    }

    /** The attached camera, or null when there is none. */
    public static synchronized DepthCamera open() {
        return attached;
    }

    public synchronized void start(DistanceListener listener) {
        this.listener = listener;
    }

    /** Something stands this far from the camera. */
    public void measure(int millimetres) {
        DistanceListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) current.onDistance(millimetres);
    }
}
