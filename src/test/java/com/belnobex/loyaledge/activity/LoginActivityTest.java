package com.belnobex.loyaledge.activity;

import android.widget.EditText;

import com.belnobex.loyaledge.KioskTest;
import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends KioskTest {

    @Test
    public void signInChecksTheCodeAndStoresTheProgram() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.password);

        click(login, R.id.sign_in_button);
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        password.setText("NOPE");
        click(login, R.id.sign_in_button);
        until(() -> password.getError() != null && !password.getError().toString().equals(login.getString(R.string.error_field_required)));
        assertEquals("The program code is not valid.", password.getError().toString());
        assertNull(LocalPersistence.getProgram(login));

        CustomerCheckInActivity checkIn = (CustomerCheckInActivity) signIn("POINTS");
        assertEquals("POINTS", LocalPersistence.getProgram(checkIn).getCode());
        assertTrue(LocalPersistence.getLastProgramSync(checkIn) > 0);

        // A stored program skips sign-in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(CustomerCheckInActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());

        // Exit leaves the app, kiosk mode off.
        LocalPersistence.clearProgram(login);
        LoginActivity exit = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LocalPersistence.setKioskModeActive(true, exit);
        press(exit, R.string.exit_title);
        assertTrue(exit.isFinishing());
        assertFalse(LocalPersistence.isKioskModeActive(exit));
    }
}
