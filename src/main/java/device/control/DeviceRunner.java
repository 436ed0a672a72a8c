package device.control;

import android.os.SystemClock;
import android.util.Log;

import com.gardera.alvonia.sat.satger.Logger;

/**
 * Polls one port as a state machine. The states are 1 STOPPED, 2 STANDBY, 3 WAITING_ACK, 4
 * WAITING_MSG and 5 STOPPING.
 */
public final class DeviceRunner implements Runnable {

    public final AbstractPort port;
    public final RunListener listener;
    public int state;
    public int retries;

    /**
     * An Listener to handle events in the run loop.
     */
    public interface RunListener {
        /** Will be called when new data is available. */
        boolean onNewData();

        /** Will be called when the message arrived or waiting for it timed out, back in STANDBY. */
        void acNotify();

        /** Called when a runtime error happens. */
        void onRunError(Exception e);

        /** Returns the return message. */
        String getReturnMessage();
    }

    /**
     * Constructor
     *
     * @param port AbstractPort to wrap
     * @param listener RunListener, to handle related events
     */
    public DeviceRunner(AbstractPort port, RunListener listener) {
        this.port = port;
        this.listener = listener;
        state = 1;
        // This is the poll budget in WAITING_MSG. Twenty 200 ms sleeps make about 4 s before a
        // timeout.
        retries = 20;
    }

    /** @return related RunListener */
    public final synchronized RunListener getListener() {
        return listener;
    }

    /** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
        Log.d("c", "Running");
        Logger.addRecordToLog("c: [DEBUG] Running");

        // The check and the switch to STANDBY share one lock, so two concurrent run calls cannot
        // both enter the loop.
        synchronized (this) {
            if (getState() != 1) {
                // Already running? then don't do it again
                Log.d("c", "Was already running ...");
                Logger.addRecordToLog("c: [DEBUG] Was already running ...");
                return;
            }
            // switch to STANDBY
            state = 2;
        }
        try {
            // The loop exits only when the state becomes 1 (STOPPED) or 5 (STOPPING).
            while ((getState() != 1) && (getState() != 5)) {
                step();
            }
            Log.d("c", "Stopping mState=" + StateNames.stateNameOrNull(getState()));
            Logger.addRecordToLog("c: [DEBUG] Stopping mState=" + StateNames.stateNameOrNull(getState()));
        } catch (Exception e) {
            Log.w("c", "Run ending due to exception: " + e.getMessage(), e);
            Logger.addRecordToLog("c: [WARN] Run ending due to exception: " + e.getMessage());
            RunListener lis = getListener();
            if (lis != null)
                lis.onRunError(e);
        } finally {
            // This always returns to STOPPED, even after an exception, so a later run call is
            // accepted.
            synchronized (this) {
                state = 1;
                Log.d("c", "Stopped.");
                Logger.addRecordToLog("c: [DEBUG] Stopped.");
            }
        }
    }

    /** Processes a single loop step, under the lock that guards the state. */
    public final synchronized void step() {
        RunListener lis;
        // The listener may be null, so each use below checks it first.
        synchronized (this) {
            lis = getListener();
        }

        // Only state 4 sleeps. In other states the run loop calls step again immediately.
        switch (state) {
            // STANDBY: nothing to do
            case 2:
                break;
            // WAITING_ACK
            case 3:
                if (port.readStatus() == 1) {
                    // ACK received: wait for the message
                    state = 4;
                }
                break;
            // WAITING_MSG: poll the port until data arrives or the retries run out
            case 4:
                int polled = port.pollAck();
                boolean hasMessage = polled > 0;
                if (hasMessage) {
                    // Any data refills the retry budget to the full 20 polls.
                    retries = 20;
                    if (polled == 1) {
                        // A lone control byte is no message yet: keep polling
                        break;
                    }
                    // With no listener, or when onNewData returns false, the runner stays in
                    // WAITING_MSG and polls again.
                    boolean success = lis != null && lis.onNewData();
                    if (success) {
                        state = 2;
                        port.release();
                        lis.acNotify();
                    }
                } else if (retries <= 0) {
                    // Timeout waiting for data, so return to STANDBY state
                    Log.i("c", "Timeout! Returning to STANDBY state...");
                    Logger.addRecordToLog("c: [INFO] Timeout! Returning to STANDBY state...");
                    // The budget is refilled before notifying, so the next wait starts with all 20
                    // retries.
                    retries = 20;
                    state = 2;
                    port.release();
                    if (lis != null)
                        lis.acNotify();
                } else {
                    // count down and wait before polling again
                    Log.i("c", "Timeout: " + retries);
                    Logger.addRecordToLog("c: [INFO] Timeout: " + retries);
                    // The count goes from 20 down to 0 with a sleep after each step, so a timeout
                    // comes after 21 empty polls.
                    retries--;
                    SystemClock.sleep(200);
                }
                break;
        }
    }

    /** @return current state */
    public final synchronized int getState() {
        return state;
    }

    /** Sets the state to WAITING_ACK. */
    public final synchronized void setWaitingAck() {
        // The current state is not checked. If this is called while STOPPED, a later run call sees
        // 3 and returns at once.
        Log.d("c", "New state " + StateNames.stateName(3));
        Logger.addRecordToLog("c: [DEBUG] New state " + StateNames.stateName(3));
        state = 3;
    }
}
