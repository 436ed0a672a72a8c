/*
 * Steps DeviceRunner by hand through its numbered states against ScriptedPort, whose readStatus
 * and pollAck answers come from queues, and a RecordingListener that writes into the port's own
 * calls list, so port and listener events share one ordered log. Tests cover an acknowledgement
 * followed by a message, the timeout while waiting for a message, a run thread ending after a port
 * failure, and the state name lookups.
 */
package device.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceRunnerTest {

    /** Answers readStatus and pollAck from scripts; an exhausted script answers 0. */
    private static class ScriptedPort extends AbstractPort {
        final Deque<Integer> statuses = new ArrayDeque<>();
        final Deque<Integer> polls = new ArrayDeque<>();
        final List<String> calls = new ArrayList<>();

        public void open(UsbDeviceConnection connection) { }
        public void close() { }
        public int getStatus() { return 0; }
        public void flush() { }
        public int write(byte[] data) { return data.length; }
        public int read(byte[] dest) { return 0; }
        public void prepare() { }
        public void release() { calls.add("release"); }
        /**
         * poll() gives null on an empty deque and unboxing that would throw, so the empty check
         * supplies 0 instead.
         */
        public int readStatus() { return statuses.isEmpty() ? 0 : statuses.poll(); }
        public int pollAck() { return polls.isEmpty() ? 0 : polls.poll(); }
        public Driver getDriver() { return null; }
    }

    private static class RecordingListener implements DeviceRunner.RunListener {
        final List<String> calls;
        RecordingListener(List<String> calls) { this.calls = calls; }
        public boolean onNewData() { calls.add("onNewData"); return true; }
        public void acNotify() { calls.add("acNotify"); }
        public void onRunError(Exception e) { calls.add("onRunError " + e.getMessage()); }
        public String getReturnMessage() { return null; }
    }

    private final ScriptedPort port = new ScriptedPort();
    private final DeviceRunner runner = new DeviceRunner(port, new RecordingListener(port.calls));

    @Test
    public void ackThenMessageReachesTheListener() {
        runner.setWaitingAck();
        port.statuses.addAll(Arrays.asList(0, 1));
        // Two steps, fed statuses 0 and 1, move the runner from setWaitingAck's state to 3 and
        // then 4.
        runner.step();
        assertEquals(3, runner.getState());
        runner.step();
        assertEquals(4, runner.getState());

        // a lone control byte is no message: the runner keeps polling
        port.polls.addAll(Arrays.asList(1, 7));
        runner.step();
        assertEquals(4, runner.getState());
        assertTrue(port.calls.isEmpty());
        runner.step();
        assertEquals(2, runner.getState());
        // Handling the message calls onNewData, then the port's release, then acNotify, and
        // returns the runner to state 2.
        assertEquals(Arrays.asList("onNewData", "release", "acNotify"), port.calls);
    }

    @Test
    public void waitingForTheMessageTimesOutOnThe21stEmptyPoll() {
        // state and retries are fields the test reaches directly, to start in state 4 and to read
        // the count.
        runner.state = 4;
        for (int i = 0; i < 20; i++) {
            runner.step();
        }
        assertEquals(4, runner.getState());
        runner.step();
        assertEquals(2, runner.getState());
        assertEquals(Arrays.asList("release", "acNotify"), port.calls);
        // Twenty empty polls leave state 4 and count 20 retries; the 21st ends the wait through
        // release and acNotify without onNewData.
        assertEquals(20, runner.retries);
    }

    @Test
    public void runEndsStoppedWhenThePortFails() throws Exception {
        ScriptedPort failing = new ScriptedPort() {
            public int readStatus() { throw new IllegalStateException("porta caiu"); }
        };
        DeviceRunner failingRunner = new DeviceRunner(failing, new RecordingListener(failing.calls));
        Thread thread = new Thread(failingRunner);
        thread.start();
        // Yields until the thread shows state 2, then setWaitingAck makes the runner reach
        // readStatus, which throws.
        while (failingRunner.getState() != 2) {
            Thread.yield();
        }
        failingRunner.setWaitingAck();
        thread.join(5000);
        // The failure goes to onRunError and the runner ends in state 1; join waits at most 5
        // seconds.
        assertEquals(1, failingRunner.getState());
        assertEquals(Arrays.asList("onRunError porta caiu"), failing.calls);
    }

    @Test
    public void stateNames() {
        assertEquals("WAITING_MSG", StateNames.stateName(4));
        assertEquals("null", StateNames.stateNameOrNull(6));
        // stateName(6) throws NullPointerException where stateNameOrNull gives the string null, so
        // 6 has no name.
        assertThrows(NullPointerException.class, () -> StateNames.stateName(6));
    }
}
