package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/*
 * Outside-code stand-in: the Google Play services app's side of a GoogleApiClient connection, for
 * the APIs whose service is a stand-in here (Wearable, LocationServices). The served
 * GoogleApiClient checks that Play services is on the device and then connects each API's client;
 * this client reports its service bound, and then connected once the service is asked for, on
 * the client's looper, as the Play services app answers; it stays connected until disconnected.
 */
public final class StandInApi {

    private StandInApi() {
    }

    public static Api<Api.ApiOptions.NoOptions> create(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            @Override
            public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                          GoogleApiClient.ConnectionCallbacks callbacks,
                                          GoogleApiClient.OnConnectionFailedListener failedListener) {
                final boolean[] connected = {false};
                return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(), new Class<?>[] {Api.Client.class},
                        (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "connect":
                                    connected[0] = true;
                                    new Handler(looper).post(() -> ((BaseGmsClient.ConnectionProgressReportCallbacks) args[0])
                                            .onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
                                    return null;
                                case "getRemoteService":
                                    new Handler(looper).post(() -> callbacks.onConnected(null));
                                    return null;
                                case "disconnect":
                                    connected[0] = false;
                                    return null;
                                case "isConnected":
                                    return connected[0];
                                case "requiresGooglePlayServices":
                                    return true;
                                case "getMinApkVersion":
                                    return GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                                case "getEndpointPackageName":
                                    return GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE;
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                case "equals":
                                    return proxy == args[0];
                                default:
                                    Class<?> type = method.getReturnType();
                                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0)
                                            : type.isArray() ? Array.newInstance(type.getComponentType(), 0) : null;
                            }
                        });
            }
        }, new Api.ClientKey<Api.Client>());
    }
}
