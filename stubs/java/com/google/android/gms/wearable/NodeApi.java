package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/*
 * Outside-code stand-in: Google Play services Wearable (not served by the registry). Plain: no
 * watch is paired here, so no node is connected and nothing is delivered unless a caller does it.
 */
public interface NodeApi {
    interface NodeListener {
        void onPeerConnected(Node node);

        void onPeerDisconnected(Node node);
    }

    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener);

    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
