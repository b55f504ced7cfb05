/*
 * Keeps listeners in static lists shared by all clients, answers every call at once, reports no
 * connected node and fails each send; deliverMessage passes messages to the listeners registered
 * at that moment.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.StandInApi;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Outside-code stand-in: Google Play services Wearable (not served by the registry). Plain: its
 * client connects through StandInApi as the Play services app's does; a paired watch's messages
 * are handed in with deliverMessage and reach every registered message listener. Nothing is sent
 * to a watch (no node is connected).
 */
public class Wearable {

    public static final Api<Api.ApiOptions.NoOptions> API = StandInApi.create("Wearable.API");

    private static final List<MessageApi.MessageListener> sMessageListeners = new CopyOnWriteArrayList<>();
    private static final List<NodeApi.NodeListener> sNodeListeners = new CopyOnWriteArrayList<>();

    /**
     * Unlike Play services, which registers a listener through the given client, this stub ignores
     * the client argument.
     */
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
            // Always empty in this stub, unlike Play services, which lists the connected nodes.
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
