package com.calmetra.wmc.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The modules of app_config.xml: the home tabs in order, feature flags and arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    /** The job's data: the tab modules come first, in order, each with its fragment and tab layout. */
    @Test
    public void tabModulesComeInOrderWithTheirFragmentsAndLayouts() {
        List<String> tabs = new ArrayList<>();
        for (Module module : ModuleManager.getInstance().getModules()) {
            if (module.getLayout() > 0) {
                tabs.add(module.getName());
                assertTrue(module.getName(), module.getClassName() != null && module.getClassName().length() > 0);
            }
        }
        assertEquals(Arrays.asList("Recent", "Contacts", "Calls", "More"), tabs);
        assertTrue(ModuleManager.getInstance().getModules().get(0).isDefaultActive());
    }

    /** Arguments are read by module and name; a missing or non-numeric one has its fallback. */
    @Test
    public void argumentsAndTheirFallbacks() {
        ModuleManager modules = ModuleManager.getInstance();
        assertEquals(30, modules.getIntArgument("Recent", "chat_page_size"));
        assertEquals(-1, modules.getIntArgument("Recent", "no_such_argument"));
        assertEquals(-1, modules.getIntArgument("Recent", "load_more_mode"));
        assertTrue(modules.isBoolArgumentEnabled("Recent", "single_chat_enabled"));
        assertFalse(modules.isBoolArgumentEnabled("Configurations", "no_such_argument"));
        // A substring test: "CALL" is found in "IM|CALL"
        assertTrue(modules.isStringArgumentEnabled("Blacklist", "blockable_services_order", "CALL"));
    }

    /** A disabled module is reported off; an unknown one too; both themes are offered. */
    @Test
    public void enabledModulesAndThemes() {
        ModuleManager modules = ModuleManager.getInstance();
        assertTrue(modules.isModuleEnabled("Recent"));
        assertFalse(modules.isModuleEnabled("VoWIFI"));
        assertFalse(modules.isModuleEnabled("NoSuchModule"));
        assertEquals(Arrays.asList("Light", "Dark"), modules.getThemes());
    }
}
