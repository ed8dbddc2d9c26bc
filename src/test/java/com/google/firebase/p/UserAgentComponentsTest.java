package com.google.firebase.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserAgentComponentsTest {

    @Test
    public void userAgentJoinsTheRegisteredVersions() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                c_2.b(),
                h.a("fire-core", "20.0.0"),
                h.b("kotlin", context -> e_2.a()),
                Component.of(RuntimeEnvironment.getApplication(), Context.class));
        String userAgent = runtime.get(i.class).a();
        assertTrue(userAgent, userAgent.equals("fire-core/20.0.0 kotlin/1.5.31")
                || userAgent.equals("kotlin/1.5.31 fire-core/20.0.0"));
    }

    @Test
    public void userAgentIsEmptyWithoutVersions() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(), c_2.b());
        assertEquals("", runtime.get(i.class).a());
    }
}
