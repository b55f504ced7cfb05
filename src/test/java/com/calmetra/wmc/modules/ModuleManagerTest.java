package com.calmetra.wmc.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The rules of the modules of app_config.xml the home and the settings rest on: arguments with
 * their fallbacks, modules on and off, themes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    /** Arguments are read by module and name; a missing or non-numeric one has its fallback. */
    @Test
    public void argumentsAndTheirFallbacks() {
        ModuleManager modules = ModuleManager.getInstance();
        assertEquals(30, modules.getIntArgument("Recent", "chat_page_size"));
        assertEquals(-1, modules.getIntArgument("Recent", "no_such_argument"));
        assertEquals(-1, modules.getIntArgument("Recent", "load_more_mode"));
        assertTrue(modules.isBoolArgumentEnabled("Recent", "single_chat_enabled"));
        assertFalse(modules.isBoolArgumentEnabled("Configurations", "no_such_argument"));
        // A substring test: "CALL" is found in "IM|IP_VOICE_CALL|..."
        assertTrue(modules.isStringArgumentEnabled("Blacklist", "blockable_services_order", "CALL"));
    }

    /** A listed module is on, an unknown one off; both themes are offered. */
    @Test
    public void enabledModulesAndThemes() {
        ModuleManager modules = ModuleManager.getInstance();
        assertTrue(modules.isModuleEnabled("Recent"));
        assertFalse(modules.isModuleEnabled("NoSuchModule"));
        assertEquals(Arrays.asList("Light", "Dark"), modules.getThemes());
    }
}
