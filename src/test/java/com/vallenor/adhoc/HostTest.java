/*
 * Checks what adhoc_main and adhoc_updater2 do with the device around them. The tests cover the
 * location alarm after boot or an app update, the location it sends, and the alerts, warnings and
 * permission requests shown at start. deviceAt gives the location manager a fresh GPS fix with
 * accuracy 25. scheduledUpdate requires exactly one scheduled alarm and returns its PendingIntent,
 * so a test can fire it by hand.
 */
package com.vallenor.adhoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HostTest extends AdhocTestBase {

    private PendingIntent scheduledUpdate() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Requiring exactly one means a repeated setAlarm must replace the earlier alarm, not add
        // a second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getNextScheduledAlarm().operation;
    }

    private void deviceAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(25);
        // The current time makes this fix the newest one, so getLastLocation picks it.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    @Test
    public void bootAndPackageReplacedSetTheUpdateAlarm() throws Exception {
        registered(ME_ID);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The alarm is cancelled before each broadcast, so the check below sees only the one
            // that broadcast set. Cancelling matches on the target component and ignores extras.
            app.getSystemService(AlarmManager.class).cancel(
                    PendingIntent.getBroadcast(app, 0, new Intent(app, adhoc_updater2.class), PendingIntent.FLAG_IMMUTABLE));

            app.sendBroadcast(new Intent(action));
            settle();

            Intent alarm = shadowOf(scheduledUpdate()).getSavedIntent();
            assertEquals(adhoc_updater2.class.getName(), alarm.getComponent().getClassName());
            assertEquals(ME_ID, alarm.getStringExtra("adhoc_id"));
            assertEquals(DEVICE, alarm.getStringExtra("android_id"));
        }
    }

    @Test
    public void theAlarmSendsTheLocationThatTheDistancesComeFrom() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.99, 23.73);
        connect(BOB_ID, ME_ID);
        launch();
        deviceAt(38.0, 23.73);

        // Firing the alarm by hand makes its receiver send the simulated fix.
        scheduledUpdate().send();
        settle();

        String seenByBob = distances(BOB_ID);
        // ME moved to 38.0, 23.73, which is 0.01 degrees of latitude north of Bob at 37.99, about
        // 1.1 km. The own reply ends with the sent accuracy of 25.
        assertTrue(seenByBob, seenByBob.startsWith("@adhoc,1,1," + ME_ID + ",0,1.1 km,"));
        assertTrue(distances(ME_ID).endsWith(",25"));
    }

    @Test
    public void withNoLocationTheAlarmSendsNothing() throws Exception {
        registered(ME_ID);
        launch();

        // With no fix simulated, the receiver sends nothing, so the reply still ends with the
        // accuracy of 10 that registered sent.
        scheduledUpdate().send();
        settle();

        assertTrue(distances(ME_ID).endsWith(",10"));
    }

    @Test
    public void noInternetAtStartShowsTheAlert() {
        // With no active network at launch, the alert_2 message is shown.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        launch();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_2), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void locationOffAndMissingPermissionsShowInTheWarningLine() throws Exception {
        registered(ME_ID);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);

        adhoc_main main = launch();

        TextView warnings = main.findViewById(R.id.top_small);
        assertEquals(View.VISIBLE, warnings.getVisibility());
        // Location being off and a missing permission each add their text to the warning line, in
        // this order.
        assertEquals(app.getString(R.string.alarm_location) + app.getString(R.string.alarm_permissions),
                warnings.getText().toString());
    }

    @Test
    public void asksForContactsThenExplainsAndAsksForLocation() throws Exception {
        registered(ME_ID);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        // The rationale flag for fine location makes the screen explain before it asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        adhoc_main main = launch();
        // Only contacts are requested first. Location follows once contacts are granted and the
        // screen resumes.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        controller.pause().resume();
        AlertDialog explanation = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a kind of AlertDialog, so it is skipped to find the explanation.
            if (shown instanceof AlertDialog && !(shown instanceof ProgressDialog)) explanation = (AlertDialog) shown;
        }
        assertEquals(app.getString(R.string.GPS_permissions_info), shadowOf(explanation).getMessage().toString());
        // Confirming the explanation requests fine location.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
