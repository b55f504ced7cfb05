/*
 * Receives voice recordings and log lines from a paired wearable over the Wearable message API and
 * turns each finished recording into an outgoing chat file. onCreate builds and connects a
 * GoogleApiClient, and the message and node listeners are registered either at once or, through
 * the mAddListener flag, later in onConnected. Audio arrives as numbered chunks whose message path
 * carries the recipient, the file name and the chunk position. The chunks collect in mAudioBytes
 * until the last one, then sendFileTo writes them to a WAV file in temporary storage, converts it
 * to OGG in the audio folder, and opens either a group chat or a file transfer screen for the
 * recipient. Log messages are passed on to ReportManagerAPI with a "WEAR:" tag prefix.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.chats.GroupChatInfoCache;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WearMessageListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set when the client is not yet connected at the end of onCreate; onConnected reads and
     * clears it so addListener runs only once on that path.
     */
    private boolean mAddListener = false;
    /**
     * Kept so onDestroy can remove the same listener instances; a non-null value means addListener
     * has run.
     */
    private MessageApi.MessageListener mMessageListener;
    private NodeApi.NodeListener mNodeListener;

    public WearMessageListenerService()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "WearMessageListenerService", "onCreate");
        // This service is registered as both connection callback and failure listener, so
        // onConnected and onConnectionFailed below are called for this client.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();
        // connect() returns before the connection completes, so this check normally falls through
        // to the else branch and the listeners are added in onConnected.
        if (mGoogleApiClient.isConnected())
        {
            addListener();
        }
        else
        {
            mAddListener = true;
        }
    }

    private void addListener()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "WearMessageListenerService", "addListener");
        // Each call builds new listener objects, and the fields keep them so the removal in
        // onDestroy passes the same references.
        mMessageListener = getMessageListener();
        mNodeListener = getNodeListener();
        Wearable.MessageApi.addListener(mGoogleApiClient, mMessageListener);
        Wearable.NodeApi.addListener(mGoogleApiClient, mNodeListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent is ignored; START_STICKY asks the system to recreate the service after it is
        // killed.
        return START_STICKY;
    }


    private MessageApi.MessageListener getMessageListener()
    {
        return new MessageApi.MessageListener()
        {
            @Override
            public void onMessageReceived(MessageEvent messageEvent)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "WearMessageListenerService", "Message received - path = " + messageEvent.getPath());
                // Audio paths look like "MESSAGE.AUDIO.FILE|<user>|<name>.wav|2/3"; the pipe is
                // escaped because split takes a regular expression, and that example splits into
                // exactly four parts.
                if (messageEvent.getPath().startsWith("MESSAGE.AUDIO.FILE"))
                {
                    String[] messageSplit = messageEvent.getPath().split("\\|");
                    // Any other part count is logged and the chunk is dropped without touching the
                    // buffer.
                    if (messageSplit.length != 4)
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WearMessageListenerService", "Invalid message arguments");
                    }
                    else
                    {
                        String username = messageSplit[1];
                        String filename = messageSplit[2];
                        String chunkMessage = messageSplit[3];
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "WearMessageListenerService", "Message FILE | username = " + username + " | filename = " + filename + " | chunkMessage = " + chunkMessage);

                        // The position part "2/3" yields chunk 2 of a total of 3.
                        int chunk = Integer.parseInt(chunkMessage.split("/")[0]);
                        int chunkTotal = Integer.parseInt(chunkMessage.split("/")[1]);
                        // Chunk 1 starts a new buffer and drops any earlier partial recording;
                        // later chunks are appended in arrival order, not placed by their number,
                        // so the file is built from the order the messages arrive in.
                        if (chunk == 1)
                        {
                            mAudioBytes = new ArrayList<>();
                        }
                        byte[] bytes = messageEvent.getData();
                        mAudioBytes.add(bytes);

                        // With "3/3" the recording is complete and written out; a one-chunk
                        // recording ("1/1") starts and finishes on the same message.
                        if (chunk == chunkTotal)
                        {
                            // Lowercasing makes a ".WAV" suffix become ".wav", so the ".wav" to
                            // ".ogg" replacement in sendFileTo matches it.
                            sendFileTo(username, filename.toLowerCase());
                        }
                    }
                }
                else if(messageEvent.getPath().equals("MESSAGE.LOGGER"))
                {
                    String message = new String(messageEvent.getData());
                    int logLevelOrdinal = Integer.parseInt(message.split("<>")[0]);
                    String logTag = "WEAR:"+ message.split("<>")[1];
                    String logMessage = message.split("<>")[2];
                    // The number indexes LogLevel.values(), so the sender must use the same
                    // ordinal order as this enum.
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.values()[logLevelOrdinal], logTag, logMessage);
                }
            }
        };
    }

    private NodeApi.NodeListener getNodeListener()
    {
        return new NodeApi.NodeListener()
        {

            @Override
            public void onPeerConnected(Node node)
            {
                // Node connect and disconnect events are only logged.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "WearMessageListenerService", "Node connected = " + node.getId());
            }

            @Override
            public void onPeerDisconnected(Node node)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "WearMessageListenerService", "Node disconnected = " + node.getId());
            }
        };
    }

    /**
     * Holds the raw payloads of the recording in progress; written by the message listener and
     * read by sendFileTo when the last chunk arrives.
     */
    private List<byte[]> mAudioBytes;

    private void sendFileTo(final String username, final String filename)
    {
        String temporaryFilesPath = StorageManager.getInstance().getTemporaryFilesPath();
        String audioFilesPath = StorageManager.getInstance().getAudioFilesPath();
        // The WAV goes to the temporary folder under the received name, and the OGG goes to the
        // audio folder with every ".wav" replaced, so "rec.wav" becomes "rec.ogg".
        File wavFile = new File(temporaryFilesPath + File.separator + filename);
        final File oggFile = new File(audioFilesPath + File.separator + filename.replace(".wav", ".ogg"));

        try
        {
            // Both targets must resolve under their folders, so a name such as "../x.wav" that
            // canonicalises elsewhere stops here and nothing is written.
            if (!isInsideFolder(new File(temporaryFilesPath), wavFile) || !isInsideFolder(new File(audioFilesPath), oggFile))
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WearMessageListenerService", "Invalid file name from Wear Device");
                return;
            }
        } catch (IOException e)
        {
            // A canonicalisation failure is treated like an out-of-folder name.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WearMessageListenerService", "Invalid file name from Wear Device");
            return;
        }

        FileOutputStream fos = null;
        try
        {
            // Opening the stream overwrites any existing file with the same name, and the chunks
            // are written in buffer order.
            fos = new FileOutputStream(wavFile.getPath());
            for (byte[] bytes : mAudioBytes)
            {
                fos.write(bytes);
            }
            fos.close();

        } catch (IOException e)
        {
            // On a write error the conversion and sending are skipped.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WearMessageListenerService", "Exception storing file from Wear Device");
            return;
        }

        final FileStorePath sourceStorePath = new FileStorePath(wavFile.getAbsolutePath(), FileStorePath.View.ORIGINAL);
        final FileStorePath destinationStorePath = new FileStorePath(oggFile.getAbsolutePath(), FileStorePath.View.ORIGINAL);


        ReportManagerAPI.debug("WearMessageListenerService", "start audio conversion");
        //convert the file from Wav to OGG in order to send it
        MediaAPI.convertAudioFile(
                new MediaAPI.AudioConvertCallback()
                {
                    @Override
                    public void onAudioConvertCallback(boolean b, FileStorePath sourceStorePath, FileStorePath destinationStorePath) {
                        ReportManagerAPI.debug("WearMessageListenerService", "audio conversion completed, success: " + b);
                        // On success the WAV source is deleted; on failure only an error is logged
                        // and the WAV stays in the temporary folder.
                        if (b) {
                            FileStore.delete(sourceStorePath);
                            URI uri = null;
                            try {
                                // The recipient string from the message path is parsed as a chat
                                // URI; if parsing fails nothing is sent and the converted OGG
                                // stays in the audio folder.
                                uri = new URI(username);
                            } catch (Exception e) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WearMessageListenerService", "Invalid URI");
                                return;
                            }
                            if (GroupChatUtils.isGroupChatURI(uri)) {
                                // uri is assigned twice, so it is not effectively final and needs
                                // this final copy to be captured by the anonymous callback.
                                final URI finalUri = uri;
                                // Group chat info is looked up asynchronously, and the file is
                                // sent and the chat opened only once it arrives.
                                GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                                    @Override
                                    public void onGroupChatInfo(GroupChatInfo gcInfo) {
                                        // destinationStorePath here is the callback parameter, the
                                        // converted OGG.
                                        FileTransferManager.getInstance().sendFileTransfer(finalUri, destinationStorePath, null, null, ChatMessage.Tech.TECH_IM);
                                        Intent intent = IntentCreator.Chat.openGroupChat(WearMessageListenerService.this.getApplicationContext(), gcInfo);
                                        // NEW_TASK is required because the activity is started
                                        // from a Service context, not from an activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ReportManagerAPI.debug("WearMessageListenerService", "start group chat from smartwatch");
                                        WearMessageListenerService.this.startActivity(intent);
                                    }
                                }, uri);
                            } else {
                                ArrayList<android.net.Uri> data = new ArrayList<>();
                                // The activity gets the OGG as a file Uri built from the store
                                // path's full path.
                                data.add(android.net.Uri.fromFile(new File(FileStore.fullpath(destinationStorePath))));

                                Intent intent = IntentCreator.FileTransfer.startFileTransfer(WearMessageListenerService.this.getApplicationContext(), data, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ReportManagerAPI.debug("WearMessageListenerService", "start single chat from smartwatch");
                                WearMessageListenerService.this.startActivity(intent);
                            }
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WearMessageListenerService", "Error converting Wav file");
                        }
                    }
                }, sourceStorePath, destinationStorePath, MediaDefinitions.AudioFormat.AUDIOFORMAT_OGG);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the added separator keeps
     * "/data/tmp" from matching "/data/tmpx/a.wav", and the folder itself does not count as
     * inside. Throws IOException when either path cannot be canonicalised.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator))
        {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both listeners are set together in addListener, so one null check covers them.
        if (mMessageListener != null)
        {
            Wearable.MessageApi.removeListener(mGoogleApiClient, mMessageListener);
            Wearable.NodeApi.removeListener(mGoogleApiClient, mNodeListener);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {

    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Only the deferred path from onCreate adds listeners here; clearing the flag first stops
        // a later reconnection from adding them again.
        if (mAddListener)
        {
            mAddListener = false;
            addListener();
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }
}
