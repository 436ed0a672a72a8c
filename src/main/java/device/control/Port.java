package device.control;

/**
 * DeviceRunner uses readStatus in WAITING_ACK, pollAck in WAITING_MSG, and release when it returns
 * to STANDBY.
 */
public interface Port {
    void prepare();
    void release();
    int readStatus();
    int pollAck();
    Driver getDriver();
}
