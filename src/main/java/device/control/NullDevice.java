package device.control;

import java.util.Collections;
import java.util.List;

public final class NullDevice implements Device2 {
    @Override
    public final List<Port> getPorts() {
        // The list always has exactly one element, and that element is null.
        return Collections.singletonList(null);
    }

    @Override
    public final void getDevice() {
    }
}
