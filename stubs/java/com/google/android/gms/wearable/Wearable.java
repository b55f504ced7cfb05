package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Outside-code stand-in: Google Play services Wearable (not served by the registry). Plain: no
 * watch is paired here, so no node is connected; its client needs the Play services host, which
 * this machine lacks, so a GoogleApiClient with this API reports the connection as failed.
 * A paired watch's messages can be handed in with deliverMessage.
 */
public class Wearable {

    private static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
                            new Class<?>[] {Api.Client.class}, new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) {
                                    Class<?> type = method.getReturnType();
                                    if (method.getName().equals("requiresGooglePlayServices")) {
                                        return true;
                                    } else if (type == boolean.class) {
                                        return false;
                                    } else if (type == int.class) {
                                        return 0;
                                    } else if (type.isArray()) {
                                        return Array.newInstance(type.getComponentType(), 0);
                                    } else if (type == String.class) {
                                        return "com.google.android.gms";
                                    }
                                    return null;
                                }
                            });
                }
            }, CLIENT_KEY);

    private static final List<MessageApi.MessageListener> sMessageListeners = new CopyOnWriteArrayList<>();
    private static final List<NodeApi.NodeListener> sNodeListeners = new CopyOnWriteArrayList<>();

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            sMessageListeners.add(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            sMessageListeners.remove(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            // No node is connected here: nothing can be sent.
            final Status status = new Status(4000, "no connected node " + nodeId);
            return PendingResults.immediatePendingResult((SendMessageResult) new SendMessageResult() {
                @Override
                public int getRequestId() {
                    return -1;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
            sNodeListeners.add(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener) {
            sNodeListeners.remove(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            return PendingResults.immediatePendingResult((GetConnectedNodesResult) new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.emptyList();
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    };

    private Wearable() {
    }

    /** A paired watch sends a message: every registered message listener receives it. */
    public static void deliverMessage(final String sourceNodeId, final String path, final byte[] data) {
        MessageEvent event = new MessageEvent() {
            @Override
            public int getRequestId() {
                return 0;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return sourceNodeId;
            }
        };
        for (MessageApi.MessageListener listener : new ArrayList<>(sMessageListeners)) {
            listener.onMessageReceived(event);
        }
    }
}
