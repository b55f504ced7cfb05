/*
 * Checks that the buttons on an incoming-file notification change the state of the right file
 * transfer. Each test makes an RCS contact, starts the app and has the stub network deliver files,
 * then reads the posted notifications from Robolectric's NotificationManager shadow. Firing an
 * action's PendingIntent stands in for the user's tap, and settling afterwards lets the broadcast
 * receiver run before the transfer's state is read. The second test checks that each action stays
 * bound to its own file and not to the newest one.
 */
package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.calmetra.wmc.chats.ChatSteps;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A notification's actions reach the app through its broadcast receiver. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    /** Accept on an incoming file's notification accepts the file; Reject on another refuses it. */
    @Test
    public void fileNotificationActionsAcceptAndReject() throws PendingIntent.CanceledException {
        URI anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ChatSteps.start();
        // Robolectric's shadow of this manager records every notification posted, in the order
        // they were posted.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        FileTransferInfo beach = Network.incomingFile(anna, "beach.jpg", "image/jpeg", new byte[3000]);
        ChatSteps.settle();
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The last entry is the newest notification, the one for beach.jpg, and the assertion
        // below confirms that its first action is Accept.
        Notification.Action accept = all.get(all.size() - 1).actions[0];
        assertEquals("Accept", accept.title.toString());
        // send fires the action's PendingIntent just as a tap would, and the receiver handles it
        // once the app is settled.
        accept.actionIntent.send();
        ChatSteps.settle();
        // Accepting starts the download, so the transfer moves to transferring.
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, beach.getState());

        FileTransferInfo film = Network.incomingFile(anna, "film.mp4", "video/mp4", new byte[3000]);
        ChatSteps.settle();
        all = shadowOf(manager).getAllNotifications();
        // The second action is Reject, taken from film.mp4's own notification.
        Notification.Action reject = all.get(all.size() - 1).actions[1];
        assertEquals("Reject", reject.title.toString());
        reject.actionIntent.send();
        ChatSteps.settle();
        // Rejecting marks the transfer as cancelled on this side.
        assertEquals(FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY, film.getState());
    }

    /** Two files wait for the user: Accept on the first one's notification accepts that file. */
    @Test
    public void acceptOnTheEarlierOfTwoFilesAcceptsThatFile() throws PendingIntent.CanceledException {
        URI anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ChatSteps.start();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        FileTransferInfo beach = Network.incomingFile(anna, "beach.jpg", "image/jpeg", new byte[3000]);
        ChatSteps.settle();
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The action is taken before the second file arrives, so it belongs to beach.jpg's
        // notification.
        Notification.Action acceptBeach = all.get(all.size() - 1).actions[0];
        FileTransferInfo film = Network.incomingFile(anna, "film.mp4", "video/mp4", new byte[3000]);
        ChatSteps.settle();

        // It fires only after film.mp4's notification is posted, so an action that just looked up
        // the latest file would pick the wrong one.
        acceptBeach.actionIntent.send();
        ChatSteps.settle();
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, beach.getState());
        // The later file must stay untouched and still waiting to be accepted.
        assertNotEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, film.getState());
    }
}
