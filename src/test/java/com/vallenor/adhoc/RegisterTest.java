/*
 * Tests of the registration screen. submit() launches adhoc_main without an id, opens the
 * adhoc_register screen it starts, types a number and presses OK. The tests then check the id that
 * is handed back and stored, the push token sent once main receives the result, and the refusals
 * for bad or taken numbers.
 */
package com.vallenor.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AdhocTestBase {

    /**
     * Kept so the test can hand the register screen's result back to it.
     */
    private adhoc_main main;
    private ActivityController<adhoc_register> registerController;

    /** The registration screen that adhoc_main starts, with a number typed and OK pressed. */
    private adhoc_register submit(String number) {
        main = launch();
        Intent intent = shadowOf(main).getNextStartedActivity();
        registerController = Robolectric.buildActivity(adhoc_register.class, intent).setup();
        adhoc_register register = registerController.get();
        ((EditText) register.findViewById(R.id.phoneInput)).setText(number);
        register.findViewById(R.id.buttonOKregister).performClick();
        return register;
    }

    @Test
    public void registersTheScrambledNumberThenThePushToken() throws Exception {
        adhoc_register register = submit("+" + ME);

        assertTrue(register.isFinishing());
        ShadowActivity shadow = shadowOf(register);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(ME_ID, result.getStringExtra("ADHOC_NEWID"));
        assertEquals(ME_ID, prefs().getString("adhoc_id", ""));
        // The backend's answer for a registered user with no contacts, fixed points or location: N
        // = 0, then location time 0 and accuracy 0.
        assertEquals("@adhoc,0,0,0", distances(ME_ID));
        registerController.pause().stop().destroy(); // the finished screen goes; the app stays

        // Delivers the register result to main as if the started activity had returned; the token
        // is checked only after settle().
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        settle();

        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.token(ME_ID));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getString("registration_id", ""));
    }

    @Test
    public void rejectsABadNumberBeforeSendingIt() {
        // The four cases are too short, a plus inside, a hash and a leading star; each gets a
        // fresh launch through submit().
        for (String bad : new String[]{"691234", "30691+234567", "3069#1234567", "*306912345678"}) {
            adhoc_register register = submit(bad);

            assertEquals("", ((EditText) register.findViewById(R.id.phoneInput)).getText().toString());
            assertFalse(register.isFinishing());
        }
        // Checked after all four tries, so none of them stored an id.
        assertEquals("", prefs().getString("adhoc_id", ""));
    }

    @Test
    public void aNumberHeldByAnotherDeviceIsADbError() throws Exception {
        // Claims ME_ID for another android id first, so fregister.php answers "0" for this device.
        call("fregister.php?data=" + ME_ID + ":another-device");

        adhoc_register register = submit(ME);

        assertEquals("DB ERROR", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        assertEquals("", prefs().getString("adhoc_id", ""));
    }
}
