/*
 * Entry screen for choosing a program by password. If a program is already stored, it forwards
 * straight to the check-in screen and finishes without building any UI. Otherwise both the
 * keyboard action and the sign-in button call attemptLogin, which rejects an empty field and
 * otherwise starts LoadProgramTask with the typed password. authTask doubles as an in-flight
 * guard: it is set when the task starts and cleared by onStop, onFailure and updateProgress, and
 * each non-null value makes attemptLogin ignore further input.
 */
package com.belnobex.loyaledge.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.model.Program;
import com.belnobex.loyaledge.persistence.LocalPersistence;
import com.belnobex.loyaledge.task.LoadProgramTask;

/**
 * Login screen
 */
public class LoginActivity extends BaseActivity implements LoadProgramTask.LoadProgramTaskListener {

    private LoadProgramTask authTask = null;

    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LocalPersistence.getProgram(this) != null) {
            startActivity(new Intent(LoginActivity.this, CustomerCheckInActivity.class));
            // Finishing removes the login screen from the back stack, so Back from check-in does
            // not return here.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        setKioskModeActive(false);

        passwordView = findViewById(R.id.password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // A hardware Enter key reports IME_NULL, which has the same value 0 as
                // IME_ACTION_UNSPECIFIED, so both Enter and the soft keyboard's Done submit.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        ((TextView) findViewById(R.id.version)).setText(String.format("Version %s", "1.65"));
        setProgressView(findViewById(R.id.progress_login), false);

        setWindowVisibilityAsImmersive();
        setGarbageCollectionTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        authTask = null;
    }

    public void exitClicked(View view) {
        exitApp();
    }

    private void attemptLogin() {
        // Repeated taps while the program is loading are dropped.
        if (authTask != null) {
            return;
        }

        passwordView.setError(null);
        boolean cancel = false;
        View focusView = null;
        String password = passwordView.getText().toString();

        // Empty is the only check done locally; any other rejection comes back from the task
        // through onFailure.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // The keyboard is hidden and immersive mode reapplied before the progress view
            // appears.
            passwordView.clearFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
            setWindowVisibilityAsImmersive();
            showProgress(true);
            authTask = new LoadProgramTask(this, password, this);
            authTask.execute((Void) null);
        }
    }

    @Override
    public void onSuccess(Program newProgram) {
        // Neither authTask nor the progress view is reset here, so attemptLogin keeps ignoring
        // input until onStop clears the guard.
        startActivity(new Intent(LoginActivity.this, CustomerCheckInActivity.class));
    }

    @Override
    public void onFailure(String errorMessage) {
        // Clears the guard first so the user can correct the password and submit again.
        haltProgress();
        passwordView.setError(errorMessage);
        passwordView.requestFocus();
    }

    @Override
    public void updateProgress() {
        haltProgress();
    }

    /**
     * Shared by the failure and progress callbacks: drops the in-flight guard and hides the
     * spinner.
     */
    private void haltProgress() {
        authTask = null;
        showProgress(false);
    }
}
