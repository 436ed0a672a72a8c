package device.control;

import java.util.List;

/**
 * Interface for accessing basic device functionality.
 */
public interface Device2 {
    /**
     * @return list of ports.
     */
    List<Port> getPorts();

    /**
     * Returns nothing. NullDevice implements it as a no-op.
     */
    void getDevice();
}
