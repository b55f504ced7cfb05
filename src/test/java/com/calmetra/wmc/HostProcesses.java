package com.calmetra.wmc;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.plugins.SdkCollection;

import javax.inject.Inject;

/**
 * The host's part: each test runs in a process of its own (a new Robolectric sandbox, so the
 * app's and the engine's static state start fresh), as each start on a device after the app was
 * stopped. Registered in META-INF/services in place of Robolectric's shared sandboxes.
 */
public final class HostProcesses extends SandboxManager {

    private final SandboxBuilder mBuilder;
    private final SdkCollection mSdks;

    @Inject
    public HostProcesses(SandboxBuilder builder, SdkCollection sdks) {
        super(builder, sdks);
        mBuilder = builder;
        mSdks = sdks;
    }

    @Override
    public synchronized AndroidSandbox getAndroidSandbox(InstrumentationConfiguration config, Sdk sdk,
            ResourcesMode.Mode resources, LooperMode.Mode looper, SQLiteMode.Mode sqlite, GraphicsMode.Mode graphics) {
        return mBuilder.build(config, sdk, mSdks.getMaxSupportedSdk(), resources, sqlite);
    }
}
