/*
 * Shows the stored program's registration-only message in the primary branding colour and arms the
 * inherited auto-exit timer for three seconds. A long press on the overlay opens the exit prompt
 * instead.
 */
package com.belnobex.loyaledge.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import java.util.concurrent.TimeUnit;

public class RegistrationOnlyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_only);

        findViewById(R.id.overlay).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                promptToExit();
                return true;
            }
        });

        TextView registrationOnlyMessage = findViewById(R.id.registration_only_message);
        // Assumes a program is stored; a null from getProgram would throw here.
        registrationOnlyMessage.setText(LocalPersistence.getProgram(this).getRegistrationOnlyMessage());
        setPrimaryBrandingColor(registrationOnlyMessage);

        setAutoExitTimer(3, TimeUnit.SECONDS);
        setWindowVisibilityAsImmersive();
    }
}
