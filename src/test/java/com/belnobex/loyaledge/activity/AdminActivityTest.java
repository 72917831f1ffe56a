/*
 * Exercises the admin screen reached from check-in. A customer checks in, an admin code is
 * entered, and a purchase amount is recorded against that customer's row. enterCode opens the code
 * dialog from the check-in screen and confirms a code. row keeps scrolling the admin list to its
 * end and searches the bound rows for the phone and purchase texts.
 */
package com.belnobex.loyaledge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnobex.loyaledge.KioskTest;
import com.belnobex.loyaledge.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

public class AdminActivityTest extends KioskTest {

    private static AlertDialog enterCode(Activity checkIn, String code) throws Exception {
        click(checkIn, R.id.admin_button);
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.code_text)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The row of the admin list showing the phone number, once it is listed with the given purchase text. */
    private static View row(RecyclerView list, String phone, String purchase) throws Exception {
        // A one-element array lets the lambda record the match, since a lambda cannot assign a
        // local variable.
        View[] found = new View[1];
        until(() -> {
            // Scrolling to the last item brings the newest check-ins into the laid-out children,
            // and only those children are searched.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Both texts must match, so a row still showing an old purchase text is passed
                // over until it rebinds with the new one.
                if (phone.equals(((TextView) child.findViewById(R.id.item_customer_phone)).getText().toString())
                        && purchase.equals(((TextView) child.findViewById(R.id.item_customer_purchase)).getText().toString())) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void adminCodeOpensTodaysCheckInsWhereAPurchaseIsSaved() throws Exception {
        String phone = newPhoneNumber();
        // A new number checked in with consent on POINTS reaches reward selection, whose admin
        // date button leads back to check-in.
        Activity rewards = next(checkIn(signIn("POINTS"), phone, true), SelectRewardsActivity.class);
        click(rewards, R.id.admin_date_button);
        Activity checkIn = next(rewards, CustomerCheckInActivity.class);

        // A wrong code brings up a second dialog with the invalid-code message, so the test waits
        // for the latest dialog to change before reading it.
        AlertDialog code = enterCode(checkIn, "9999");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != code);
        assertEquals(checkIn.getString(R.string.admin_invalid_program_code), message(alert()));

        // The accepted code opens AdminActivity.
        enterCode(checkIn, "1234");
        AdminActivity admin = next(checkIn, AdminActivity.class);
        RecyclerView list = admin.findViewById(R.id.admin_recycler_view);
        row(list, phone, "Add").findViewById(R.id.item_customer_purchase).performClick();
        AlertDialog refused = alert();
        ((EditText) refused.findViewById(R.id.purchase_text)).setText("abc");
        // A non-numeric amount such as abc is refused with a message, and the row still reads Add.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a valid amount.", message(alert()));

        row(list, phone, "Add").findViewById(R.id.item_customer_purchase).performClick();
        AlertDialog purchase = alert();
        ((EditText) purchase.findViewById(R.id.purchase_text)).setText("12.5");
        purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After 12.5 is saved, the row shows it with two decimals as 12.50, and the customer's
        // points read 22.
        assertEquals("22", ((TextView) row(list, phone, "12.50").findViewById(R.id.item_customer_points)).getText().toString());
    }
}
