/*
 * Tests ServiceManager's binding to the POS service under Robolectric: the callback and a
 * broadcast report the outcome only after the main looper runs, the bound service is handed back
 * by getServiceManager, a second unbind is tolerated, and getSystemModel picks between two system
 * properties. Callbacks are recorded as strings in calls, and lastBroadcast reads the action of
 * the latest broadcast the shadow application captured.
 */
package com.bellevan.library.smartpos.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bellevan.apiservice.PosServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerTest {
    private final List<String> calls = new ArrayList<>();
    private final OnServiceConnectCallback callback = new OnServiceConnectCallback() {
        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onFail(int errorCode) {
            calls.add("fail " + errorCode);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        // The binding is held in static state, so each test unbinds and drains the main looper
        // before it starts.
        app = RuntimeEnvironment.getApplication();
        ServiceManager.unbindPosServer();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if nothing has been broadcast yet, since it indexes the last element.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void bindCallsBackOnceTheServiceHasTakenTheRegistration() {
        PosServiceStandIn pos = PosServiceStandIn.install(app);
        ServiceManager.bindPosServer(app, callback);
        // Nothing is reported while the bind is still queued on the main looper.
        assertEquals(List.of(), calls);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success"), calls);
        assertNotNull(pos.registered);
        assertSame(pos, ServiceManager.getServiceManager(app));
        assertEquals("com.bellevan.library.smartpos.binding.success", lastBroadcast());
    }

    @Test
    public void withoutThePosServiceTheBindFails() {
        ServiceManager.bindPosServer(app, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("fail -536674303"), calls);
        assertEquals("com.bellevan.library.smartpos.binding.fail", lastBroadcast());
    }

    @Test
    public void unbindingTwiceUnbindsOnce() {
        PosServiceStandIn.install(app);
        ServiceManager.bindPosServer(app, callback);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceManager.unbindPosServer();
        // as Android does for a connection that is no longer bound
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // The test has no assertion: it passes as long as this second unbind does not let the
        // IllegalArgumentException out.
        ServiceManager.unbindPosServer();
    }

    @Test
    public void systemModelPrefersTheTerminalsOwnProperty() {
        ShadowSystemProperties.override("ro.product.model", "F300");
        assertEquals("F300", ServiceManager.getSystemModel());
        // Once both properties are set, ro.ft.product.model wins.
        ShadowSystemProperties.override("ro.ft.product.model", "F600");
        assertEquals("F600", ServiceManager.getSystemModel());
    }
}
