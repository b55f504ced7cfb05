// Engine stand-in: the ids of the engine's settings: the application settings the app reports when
// they change, and the network's supplementary services settings.
package com.dortatra.wcl.api.settings;

import android.util.Pair;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.suppservicessettings.SuppServicesSettingsDefinitions;

/**
 * Engine stand-in: the ids of the engine's settings: the application settings the app reports
 * when they change, and the network's supplementary services settings.
 */
public class Settings {

    /** A setting's identity. */
    public static final class SettingId {
        private final String mName;

        public SettingId(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public static final SettingId APPSETTINGS_AVATARFILESPATH = new SettingId("appsettings/avatarfilespath");
    public static final SettingId APPSETTINGS_CALLWAITINGENABLE = new SettingId("appsettings/callwaitingenable");
    public static final SettingId APPSETTINGS_FIRSTRUN = new SettingId("appsettings/firstrun");
    public static final SettingId APPSETTINGS_FTAUTOACCEPTCFG = new SettingId("appsettings/ftautoacceptcfg");
    public static final SettingId APPSETTINGS_MASTERSWITCHENABLED = new SettingId("appsettings/masterswitchenabled");
    public static final SettingId APPSETTINGS_MMSAUTOACCEPTCFGTIMEMILLIS = new SettingId("appsettings/mmsautoacceptcfgtimemillis");
    public static final SettingId APPSETTINGS_MMSROAMINGAUTOACCEPTCFGTIMEMILLIS = new SettingId("appsettings/mmsroamingautoacceptcfgtimemillis");
    public static final SettingId APPSETTINGS_OIROVERRIDE = new SettingId("appsettings/oiroverride");
    public static final SettingId APPSETTINGS_PRIMARYDEVICE = new SettingId("appsettings/primarydevice");
    public static final SettingId APPSETTINGS_RECEIVEDFILESPATH = new SettingId("appsettings/receivedfilespath");
    public static final SettingId APPSETTINGS_ROAMINGACCESSTYPE = new SettingId("appsettings/roamingaccesstype");
    public static final SettingId APPSETTINGS_ROAMINGAUTOACCEPTCFG = new SettingId("appsettings/roamingautoacceptcfg");
    public static final SettingId APPSETTINGS_SENDIMDISPLAYNOTIFICATIONENABLED = new SettingId("appsettings/sendimdisplaynotificationenabled");
    public static final SettingId APPSETTINGS_SMSDELIVERYREPORTSENABLED = new SettingId("appsettings/smsdeliveryreportsenabled");
    public static final SettingId APPSETTINGS_TEMPORARYFILESPATH = new SettingId("appsettings/temporaryfilespath");
    public static final SettingId APPSETTINGS_TIPENABLED = new SettingId("appsettings/tipenabled");
    public static final SettingId APPSETTINGS_TIROVERRIDE = new SettingId("appsettings/tiroverride");
    public static final SettingId APPSETTINGS_USELASTACTIVEENABLED = new SettingId("appsettings/uselastactiveenabled");
    public static final SettingId APPSETTINGS_VIDEOQUALITYCELLULAR = new SettingId("appsettings/videoqualitycellular");
    public static final SettingId APPSETTINGS_VIDEOQUALITYWIDEBAND = new SettingId("appsettings/videoqualitywideband");
    public static final SettingId APPSETTINGS_VOICEOVERWIFISSIDS = new SettingId("appsettings/voiceoverwifissids");

    /** Barring on/off; the argument: outgoing (true) or incoming (false). */
    public static final AsyncSettingKey<Boolean, Boolean, Void> SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED =
            new AsyncSettingKey<>(new SettingId("suppservices/callbarring/enabled"), false);
    public static final AsyncSettingKey<Boolean, Boolean, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL =
            new AsyncSettingKey<>(new SettingId("suppservices/callbarring/unconditional"), false);
    public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL =
            new AsyncSettingKey<>(new SettingId("suppservices/callbarring/international"), false);
    public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC =
            new AsyncSettingKey<>(new SettingId("suppservices/callbarring/internationalexhc"), false);
    public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_ROAMING =
            new AsyncSettingKey<>(new SettingId("suppservices/callbarring/roaming"), false);

    public static final AsyncSettingKey<Boolean, Void, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_ENABLED =
            new AsyncSettingKey<>(new SettingId("suppservices/callforwarding/enabled"), false);
    /** Seconds before an unanswered call is forwarded. */
    public static final AsyncSettingKey<Integer, Void, Void> SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME =
            new AsyncSettingKey<>(new SettingId("suppservices/callforwarding/noreplytime"), 20);

    /** Forwarding on/off and its target, per media type. */
    public static final AsyncSettingKey<Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_UNCONDITIONAL =
            new AsyncSettingKey<>(new SettingId("suppservices/callforwarding/unconditional"), new Pair<Boolean, URI>(false, new URI("")));
    public static final AsyncSettingKey<Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY =
            new AsyncSettingKey<>(new SettingId("suppservices/callforwarding/busy"), new Pair<Boolean, URI>(false, new URI("")));
    public static final AsyncSettingKey<Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NO_ANSWER =
            new AsyncSettingKey<>(new SettingId("suppservices/callforwarding/noanswer"), new Pair<Boolean, URI>(false, new URI("")));
    public static final AsyncSettingKey<Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REACHABLE =
            new AsyncSettingKey<>(new SettingId("suppservices/callforwarding/notreachable"), new Pair<Boolean, URI>(false, new URI("")));
    public static final AsyncSettingKey<Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REGISTERED =
            new AsyncSettingKey<>(new SettingId("suppservices/callforwarding/notregistered"), new Pair<Boolean, URI>(false, new URI("")));
}
