/*
 * Drives adhoc_main's menu actions end to end, against the backend that AdhocTestBase sets up. The
 * actions are adding a phone-book contact through adhoc_add, adding a fixed point at the current
 * location, removing entries by long press, broadcasting the mood, and sharing the one-hour link
 * and the app. Each test registers the own user, launches the main screen and acts through menus,
 * dialogs and list clicks. It then runs queued work with settle and checks the screen or the
 * backend's getdist20 reply, read through distances.
 */
package com.vallenor.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActionsTest extends AdhocTestBase {

    /**
     * Opens the add menu and picks from its choice dialog: the tests use 0 for the contacts screen
     * and 1 for the fixed-point dialog.
     */
    private void chooseToAdd(adhoc_main main, int option) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAContactFromThePhoneBook() throws Exception {
        registered(ME_ID);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gr");
        // The five rows mix the own number, an international number, a local number, a short one
        // and one with a star; only three of them reach the list checked below.
        FakeContacts.PEOPLE.add(new String[]{"Me", "+" + ME});
        FakeContacts.PEOPLE.add(new String[]{"Bob", "+30 699 876 5432"});
        FakeContacts.PEOPLE.add(new String[]{"Carol", "06911111111"});
        FakeContacts.PEOPLE.add(new String[]{"Short", "12345"});
        FakeContacts.PEOPLE.add(new String[]{"Star", "69*1234567"});
        adhoc_main main = launch();

        chooseToAdd(main, 0);
        adhoc_add add = Robolectric.buildActivity(adhoc_add.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();

        ListView list = add.findViewById(R.id.list_contacts);
        assertEquals(3, list.getAdapter().getCount());
        // Carol's local 06911111111 loses its leading 0 and gets the SIM country's +30 in front,
        // marked in red bold.
        assertEquals("<font color=\"red\"><b>+30</b></font>6911111111", ((android.database.Cursor) list.getItemAtPosition(1)).getString(2));
        // This click ends in the scrambling error toast and leaves the screen open. The next click
        // passes id 2, Bob's row, because FakeContacts numbers its rows from 1.
        list.performItemClick(null, 2, 3);
        assertEquals(add.getString(R.string.scrambling_error), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        list.performItemClick(null, 0, 2);
        settle();

        assertTrue(add.isFinishing());
        // After the add, the own reply lists one entry, and it is Bob's id.
        assertTrue(distances(ME_ID).startsWith("@adhoc,1,1," + BOB_ID + ","));
    }

    @Test
    public void theContactsPermissionPromptKeepsTheAddScreenAndAGrantLoadsTheList() throws Exception {
        registered(ME_ID);
        FakeContacts.PEOPLE.add(new String[]{"Bob", "+30 699 876 5432"});
        adhoc_main main = launch();
        // The permission is denied only now, so adhoc_add has to ask for it itself when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        chooseToAdd(main, 0);
        ActivityController<adhoc_add> add = Robolectric.buildActivity(adhoc_add.class, shadowOf(main).getNextStartedActivity()).setup();

        // The pause plays the part of the system prompt covering the screen, and the screen must
        // not finish while it waits.
        add.pause(); // the prompt covers the screen
        assertFalse(add.get().isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant result is delivered by hand. After resume, the list loads the one phone-book
        // row.
        add.get().onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        add.resume();
        settle();

        assertEquals(1, ((ListView) add.get().findViewById(R.id.list_contacts)).getAdapter().getCount());
    }

    @Test
    public void aFailedAddKeepsTheScreenAndAnAddThatOutlivesTheScreenEndsQuietly() throws Exception {
        registered(ME_ID);
        FakeContacts.PEOPLE.add(new String[]{"Bob", "+30 699 876 5432"});
        adhoc_main main = launch();
        chooseToAdd(main, 0);
        ActivityController<adhoc_add> add = Robolectric.buildActivity(adhoc_add.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        ListView list = add.get().findViewById(R.id.list_contacts);
        // With the server stopped, the add request fails and the screen shows add_error.
        server.stop();

        list.performItemClick(null, 0, 1);
        settle();
        assertEquals(add.get().getString(R.string.add_error), ShadowToast.getTextOfLatestToast());
        assertFalse(add.get().isFinishing());

        // The second click queues an add and its background task runs. The screen is then
        // destroyed before the main looper delivers the result, and idling the looper afterwards
        // must not throw.
        list.performItemClick(null, 0, 1);
        background.runAll();
        add.pause().stop().destroy();
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void addsAFixedPointAtTheCurrentLocation() throws Exception {
        registered(ME_ID);
        adhoc_main main = launch();
        chooseToAdd(main, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addfix_name)).setText("Ho");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.99);
        here.setLongitude(23.73);
        // The simulated fix fills the longitude field once the main looper runs.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(main.getMainLooper()).idle();
        assertEquals("23.73", text(dialog, R.id.addfix_long));

        // The first add uses the two-letter name. It leaves the dialog open, and the backend's
        // entry count stays at 0.
        dialog.findViewById(R.id.addfix_add).performClick();
        settle();
        assertTrue(dialog.isShowing());
        assertEquals("@adhoc,0,", distances(ME_ID).substring(0, 9));

        ((EditText) dialog.findViewById(R.id.addfix_name)).setText("Σπίτι");
        ((EditText) dialog.findViewById(R.id.addfix_long)).setText("-");
        // The longitude here is "-", which is refused before any request, so the dialog is still
        // open without a settle.
        dialog.findViewById(R.id.addfix_add).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.addfix_long)).setText("23.73");
        dialog.findViewById(R.id.addfix_add).performClick();
        settle();

        assertFalse(dialog.isShowing());
        adhoc_SearchResults row = (adhoc_SearchResults) ((ListView) main.findViewById(R.id.listView)).getItemAtPosition(0);
        assertEquals("Σπίτι", row.getName());
        // The point is at 37.99, 23.73 and the own place, from registered, is 37.9838, 23.7275.
        // That is about 689 m north and 219 m east, giving 723 m.
        assertEquals("723 m", row.getdistance());
        assertEquals(main.getString(R.string.fix), row.getlocage());
    }

    @Test
    public void aLongPressRemovesAContactOrAFixedPoint() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.99, 23.73);
        // Bob and a fixed point added straight through the backend give the own list two entries.
        connect(ME_ID, BOB_ID);
        post("addfix.php", "{\"adhoc_id\":\"" + ME_ID + "\",\"android_id\":\"" + DEVICE
                + "\",\"fixname\":\"Home\",\"fixlong\":\"23.7\",\"fixlat\":\"37.9\"}");
        adhoc_main main = launch();
        ListView list = main.findViewById(R.id.listView);

        // Each pass long-presses the top row and confirms. The reply's first field, the entry
        // count, drops from 2 to 1 and then to 0.
        for (int left = 1; left >= 0; left--) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();

            assertTrue(distances(ME_ID).startsWith("@adhoc," + left + ","));
        }
    }

    @Test
    public void broadcastsTheMoodToConnectionsInRange() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.99, 23.73);
        // Bob is about 723 m away and Carol about 57 km north, so the 1 km range below reaches
        // only Bob.
        userAt(CAROL_ID, 38.5, 23.7);
        connect(ME_ID, BOB_ID);
        connect(ME_ID, CAROL_ID);
        adhoc_main main = launch();

        shadowOf(main).clickMenuItem(R.id.action_bcast);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.bcast_range)).setSelection(2); // 1km
        shadowOf(main.getMainLooper()).idle();
        // With no mood chosen, the text is mood_0. Bob receives it after the sender's id and a
        // colon.
        assertEquals(main.getString(R.string.mood_0), text(dialog, R.id.bcastText));
        dialog.findViewById(R.id.button_bcast_send).performClick();
        settle();

        assertFalse(dialog.isShowing());
        assertEquals(List.of(ME_ID + ":" + main.getString(R.string.mood_0)), server.messages(BOB_ID));
        assertEquals(List.of(), server.messages(CAROL_ID));
    }

    @Test
    public void anEmptyTypedBroadcastIsNotSent() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.99, 23.73);
        connect(ME_ID, BOB_ID);
        adhoc_main main = launch();

        shadowOf(main).clickMenuItem(R.id.action_bcast);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking the typed-text choice and sending with nothing typed keeps the dialog open and
        // sends no message.
        dialog.findViewById(R.id.bcast_text).performClick();
        dialog.findViewById(R.id.button_bcast_send).performClick();
        settle();

        assertTrue(dialog.isShowing());
        assertEquals(List.of(), server.messages(BOB_ID));
    }

    @Test
    public void theOneHourLinkIsCopiedOrShared() throws Exception {
        registered(ME_ID);
        adhoc_main main = launch();

        shadowOf(main).clickMenuItem(R.id.action_1h);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String link = text(dialog, R.id.oneh_link);
        // The link ends in a key of 16 hex digits.
        assertTrue(link.matches("http://share\\.example/\\?keyID=[0-9a-f]{16}"));
        dialog.findViewById(R.id.button_oneh_copy).performClick();
        assertEquals(link, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_1h);
        settle();
        // A second request opens a new dialog. Its share button starts a chooser wrapping an
        // ACTION_SEND whose text ends with a line holding the link.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_oneh_share).performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*\nhttp://share\\.example/\\?keyID=[0-9a-f]{16}"));
    }

    @Test
    public void anErrorReplyShowsNoLinkDialog() throws Exception {
        // The id is stored but was never registered with the backend, so the backend replies with
        // an error and the latest dialog has no link view.
        prefs().edit().putString("adhoc_id", ME_ID).commit(); // not known to the backend
        adhoc_main main = launch();

        shadowOf(main).clickMenuItem(R.id.action_1h);
        settle();

        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.oneh_link));
    }

    @Test
    public void sharesTheApp() throws Exception {
        registered(ME_ID);
        adhoc_main main = launch();

        shadowOf(main).clickMenuItem(R.id.action_share);

        // The app's share text goes out through a chooser wrapping the send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
