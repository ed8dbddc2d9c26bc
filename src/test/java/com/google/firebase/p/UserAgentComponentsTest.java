/*
 * Builds a component runtime around the user agent publisher component and checks the string it
 * produces. With two library entries the result is both entries joined by a space; with none it is
 * an empty string.
 */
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
        // Runnable::run does component work on the calling thread. The application is registered
        // as the Context component so the context-based entry can receive a Context.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                DefaultUserAgentPublisher.component(),
                LibraryVersionComponent.create("fire-core", "20.0.0"),
                LibraryVersionComponent.fromContext(
                        "kotlin", context -> KotlinDetector.detectVersion()),
                Component.of(RuntimeEnvironment.getApplication(), Context.class));
        String userAgent = runtime.get(UserAgentPublisher.class).getUserAgent();
        // Both orders are accepted because the entries come from a Set, whose iteration order the
        // test does not fix.
        assertTrue(userAgent, userAgent.equals("fire-core/20.0.0 kotlin/1.5.31")
                || userAgent.equals("kotlin/1.5.31 fire-core/20.0.0"));
    }

    @Test
    public void userAgentIsEmptyWithoutVersions() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                DefaultUserAgentPublisher.component());
        // With no entries, toUserAgent returns the empty builder's string, and an empty global
        // registry leaves it unchanged.
        assertEquals("", runtime.get(UserAgentPublisher.class).getUserAgent());
    }
}
