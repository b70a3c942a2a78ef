/*
 * Tests of push handling: push() feeds a data message straight to adhoc_MyFirebaseMessagingService
 * and returns the notification it posts. The tests check the text for each message type, the kept
 * history, the store link for update messages, the start-up dialog listing stored messages, and
 * that a refreshed push token reaches the backend.
 */
package com.vallenor.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AdhocTestBase {

    /** The push server's part: hands the message to the app's service; answers the notification. */
    private Notification push(String message) {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Clearing first makes get(0) this message's notification, since earlier pushes in the
        // same test would otherwise still be listed.
        notifications.cancelAll();
        Robolectric.setupService(adhoc_MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of("message", message)));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void eachMessageTypeHasItsNotificationText() {
        FakeContacts.PEOPLE.add(new String[]{"Bob", "+30 699 876 5432"});
        // Each pair is a raw message and its expected text: the leading number picks the type, and
        // a sender id shows as the contact's name when FakeContacts has it, else as the number.
        String[][] cases = {
                {"0:1:1:" + BOB_ID, app.getString(R.string.notif_0) + "\nBob"},
                {"0:1:0:Home", app.getString(R.string.notif_0fix) + "\nHome"},
                {"1:0:Lake", app.getString(R.string.notif_1) + "\nLake"},
                {"2:1:" + BOB_ID, app.getString(R.string.notif_2) + "\nBob"},
                {"3:Please update", "Please update"},
                {"4:1:" + CAROL_ID, app.getString(R.string.notif_4) + "\n+441234567890"},
                {"5:<INV1>:" + BOB_ID, app.getString(R.string.notif_51) + "\nBob"},
                {"6:hello:" + BOB_ID, app.getString(R.string.bcast_notif) + " Bob:\nhello"},
        };
        for (String[] c : cases) {
            // Cleared for each case so history or other state stored by one message cannot change
            // the next one's text.
            prefs().edit().clear().commit();

            Notification n = push(c[0]);

            // The raw message is the failure text, so a broken case names itself.
            assertEquals(c[0], c[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void aPlainTextMessageIsKeptInTheHistory() {
        push("2:0:Lake");

        // Only the end of the history entry is fixed here: it must finish with the tagged message
        // text.
        assertTrue(prefs().getStringSet("messages_id", Set.of()).iterator().next().endsWith("<MSG:>Lake</MSG>"));
    }

    @Test
    public void anUpdateMessageOpensTheStorePage() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        // Gives the market URI an activity to resolve to in Robolectric's package manager before
        // the update message is pushed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vallenor.adhoc")), store);
        // Unlike "3:Please update", the <NVA> body is replaced by the app's own notif_3 text, and
        // tapping the notification opens the store page.
        Notification n = push("3:<NVA>");

        assertEquals(app.getString(R.string.notif_3), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("market://details?id=com.vallenor.adhoc", open.getDataString());
    }

    @Test
    public void storedMessagesAreListedAtStartAndClearedWithOk() throws Exception {
        FakeContacts.PEOPLE.add(new String[]{"Bob", "+30 699 876 5432"});
        // Pushed before registration and launch, so the message is already stored when adhoc_main
        // starts and shows its dialog.
        push("6:hello:" + BOB_ID);
        registered(ME_ID);

        launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView messages = dialog.findViewById(R.id.bcast_messages);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.message_from)).getText().toString());
        assertEquals("hello", ((TextView) row.findViewById(R.id.message_msg)).getText().toString());
        dialog.findViewById(R.id.button_message_dismiss).performClick();

        assertFalse(dialog.isShowing());
        // OK removes the key itself, not just its entries.
        assertNull(prefs().getStringSet("messages_id", null));
    }

    @Test
    public void aRefreshedTokenIsSentToTheBackend() throws Exception {
        registered(ME_ID);
        prefs().edit().putString("registration_id", "an older token").commit();
        launch();
        // Launching with an older stored token does not by itself send a token to the backend; the
        // send is left to onTokenRefresh.
        assertNull(server.token(ME_ID));

        Robolectric.setupService(adhoc_FirebaseIDService.class).onTokenRefresh();

        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.token(ME_ID));
    }
}
