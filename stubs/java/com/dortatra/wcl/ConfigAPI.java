// Engine stand-in: the engine's configuration.
package com.dortatra.wcl;

import com.dortatra.wcl.stub.Engine;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: the engine's configuration. It reads the local configuration file (a
 * wap-provisioningdoc: nested characteristic elements with parm name/value pairs) into the
 * in-process engine, adds what provisioning gives, and tells subscribers.
 */
public class ConfigAPI {

    private static final Engine.Listeners<ConfigChangedEventCallback> sConfigListeners = new Engine.Listeners<>();
    /** Not cleared on reset: ServiceManagerAPI subscribes once, when its class loads. */
    private static final Engine.Listeners<UtilsConfigurationChangedEventCallback> sUtilsListeners = new Engine.Listeners<>();

    static {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sConfigListeners.clear();
            }
        });
    }

    public interface ConfigChangedEventCallback {
        void onConfigChangedEvent(Configuration config, boolean isLocal);
    }

    public interface UtilsConfigurationChangedEventCallback {
        void onUtilsConfigurationChangedEvent(UtilsConfiguration config);
    }

    public static void subscribeConfigChangedEvent(ConfigChangedEventCallback cb) {
        sConfigListeners.add(cb);
    }

    public static void unsubscribeConfigChangedEvent(ConfigChangedEventCallback cb) {
        sConfigListeners.remove(cb);
    }

    public static void subscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback cb) {
        sUtilsListeners.add(cb);
    }

    public static void unsubscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback cb) {
        sUtilsListeners.remove(cb);
    }

    /** The configuration as the engine holds it now. */
    public static Configuration getConfiguration() {
        Map<String, String> values = new HashMap<>();
        synchronized (Engine.get().config) {
            for (Map.Entry<String, Object> entry : Engine.get().config.entrySet()) {
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return new Configuration(values);
    }

    /**
     * The engine reads its local configuration file (at init and reload), with the values the
     * operator's provisioning handed ({@link com.dortatra.wcl.stub.Network#operatorConfig}) on top,
     * and tells subscribers. Returns whether there was one to read (false: missing or unreadable).
     */
    public static boolean loadLocalConfig(String path) {
        Engine.get().config.clear();
        boolean read = false;
        if (path != null && new File(path).exists()) {
            try (InputStream in = new FileInputStream(path)) {
                Engine.get().config.putAll(parse(in));
                read = true;
            } catch (Exception e) {
                ReportManagerAPI.warn("ConfigAPI", "local config not readable: " + e.getMessage());
            }
        }
        Engine.get().config.putAll(Engine.get().<String, String>map("network.operatorConfig"));
        notifyChanged(true);
        return read;
    }

    /** Provisioning gave the user's own identity. */
    public static void setProvisionedIdentity(String msisdn) {
        String identity = "tel:" + PhoneNumberUtils.toInternationalFormat(msisdn);
        Engine.get().config.put("/application/public_user_identity_list/public_user_identity", identity);
        notifyChanged(false);
    }

    private static void notifyChanged(final boolean isLocal) {
        final Configuration config = getConfiguration();
        final UtilsConfiguration utils = new UtilsConfiguration(config);
        for (UtilsConfigurationChangedEventCallback cb : sUtilsListeners.snapshot()) {
            cb.onUtilsConfigurationChangedEvent(utils);
        }
        sConfigListeners.fire(new Engine.Event<ConfigChangedEventCallback>() {
            @Override
            public void on(ConfigChangedEventCallback listener) {
                listener.onConfigChangedEvent(config, isLocal);
            }
        });
    }

    /** Reads a wap-provisioningdoc into path/value pairs. */
    static Map<String, String> parse(InputStream in) throws Exception {
        Map<String, String> values = new HashMap<>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, "UTF-8");
        List<String> path = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "characteristic".equalsIgnoreCase(parser.getName())) {
                path.add(String.valueOf(parser.getAttributeValue(null, "type")).toLowerCase());
            } else if (event == XmlPullParser.END_TAG && "characteristic".equalsIgnoreCase(parser.getName())) {
                path.remove(path.size() - 1);
            } else if (event == XmlPullParser.START_TAG && "parm".equalsIgnoreCase(parser.getName())) {
                StringBuilder key = new StringBuilder();
                for (String type : path) {
                    key.append('/').append(type);
                }
                key.append('/').append(String.valueOf(parser.getAttributeValue(null, "name")).toLowerCase());
                String value = parser.getAttributeValue(null, "value");
                values.put(key.toString(), value == null ? "" : value);
            }
        }
        return values;
    }
}
