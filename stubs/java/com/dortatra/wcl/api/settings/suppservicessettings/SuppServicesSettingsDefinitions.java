// Engine stand-in: the supplementary services definitions of the engine SDK (the media a call
// forwarding rule applies to).
package com.dortatra.wcl.api.settings.suppservicessettings;

public class SuppServicesSettingsDefinitions {

    public enum ForwardingMediaType {
        FW_MEDIA_TYPE_AUDIO,
        FW_MEDIA_TYPE_VIDEO
    }
}
