/*
 * Picks and starts the next screen in the steps that follow a check-in, then finishes the calling
 * activity. The steps run in a fixed order: email, age check, birth date, anniversary, and then
 * either the registration-only screen or reward selection. Each method begins at the step after
 * the one just completed and takes the first step still flagged, reading flags from the customer
 * held by CustomerManager and the program from LocalPersistence. Birth date and anniversary share
 * EnterBirthdateActivity, told apart by the EXTRA_IS_BIRTHDATE extra.
 */
package com.belnobex.loyaledge.util;

import android.app.Activity;
import android.content.Intent;

import com.belnobex.loyaledge.activity.AgeCheckActivity;
import com.belnobex.loyaledge.activity.EnterBirthdateActivity;
import com.belnobex.loyaledge.activity.EnterEmailAfterCheckinActivity;
import com.belnobex.loyaledge.activity.RegistrationOnlyActivity;
import com.belnobex.loyaledge.activity.SelectRewardsActivity;
import com.belnobex.loyaledge.model.Customer;
import com.belnobex.loyaledge.model.Program;
import com.belnobex.loyaledge.persistence.CustomerManager;
import com.belnobex.loyaledge.persistence.LocalPersistence;

public final class WorkflowUtils {

    /**
     * Advance through application workflow following a successful CheckIn.
     */
    public static void advanceAfterCheckIn(final Activity activity) {
        // A current customer must already be set, since its flags are read without a null check.
        final Customer customer = CustomerManager.getInstance().getCurrentCustomer();
        final Program program = LocalPersistence.getProgram(activity);

        // The first flag that is true wins. For example, a customer needing both an age check and
        // a birth date goes to AgeCheckActivity first, and advanceAfterAgeCheck later sends them
        // on to the birth date screen.
        if(customer.isMustRequestEmail()){
            activity.startActivity(new Intent(activity, EnterEmailAfterCheckinActivity.class));
        } else if (customer.isVerifyAge()){
            activity.startActivity(new Intent(activity, AgeCheckActivity.class));
        } else if (customer.isMustRequestDateOfBirth()) {
            final Intent intent = new Intent(activity, EnterBirthdateActivity.class);
            // True makes the shared screen collect the birth date; the anniversary branch below
            // passes false.
            intent.putExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, true);
            activity.startActivity(intent);
        } else if (customer.isMustRequestAnniversary()) {
            final Intent intent = new Intent(activity, EnterBirthdateActivity.class);
            intent.putExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, false);
            activity.startActivity(intent);
        } else if (program.isRegistrationOnly()) {
            activity.startActivity(new Intent(activity, RegistrationOnlyActivity.class));
        } else {
            activity.startActivity(new Intent(activity, SelectRewardsActivity.class));
        }

        // Finishing after starting the next screen keeps the Back button from returning to a step
        // already done.
        activity.finish();
    }

    /**
     * Starts from the age check and skips the email flag, so a flag that is still set cannot send
     * the customer back to the email screen.
     */
    public static void advanceAfterEmail(final Activity activity) {
        final Customer customer = CustomerManager.getInstance().getCurrentCustomer();
        final Program program = LocalPersistence.getProgram(activity);
        if (customer.isVerifyAge()){
            activity.startActivity(new Intent(activity, AgeCheckActivity.class));
        } else if (customer.isMustRequestDateOfBirth()) {
            final Intent intent = new Intent(activity, EnterBirthdateActivity.class);
            intent.putExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, true);
            activity.startActivity(intent);
        } else if (customer.isMustRequestAnniversary()) {
            final Intent intent = new Intent(activity, EnterBirthdateActivity.class);
            intent.putExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, false);
            activity.startActivity(intent);
        } else if (program.isRegistrationOnly()) {
            activity.startActivity(new Intent(activity, RegistrationOnlyActivity.class));
        } else {
            activity.startActivity(new Intent(activity, SelectRewardsActivity.class));
        }
        activity.finish();
    }

    /**
     * Starts from the birth date step, leaving out the email and age checks that came earlier.
     */
    public static void advanceAfterAgeCheck(final Activity activity) {
        final Customer customer = CustomerManager.getInstance().getCurrentCustomer();
        final Program program = LocalPersistence.getProgram(activity);

        if (customer.isMustRequestDateOfBirth()) {
            final Intent intent = new Intent(activity, EnterBirthdateActivity.class);
            intent.putExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, true);
            activity.startActivity(intent);
        } else if (customer.isMustRequestAnniversary()) {
            final Intent intent = new Intent(activity, EnterBirthdateActivity.class);
            intent.putExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, false);
            activity.startActivity(intent);
        } else if (program.isRegistrationOnly()) {
            activity.startActivity(new Intent(activity, RegistrationOnlyActivity.class));
        } else {
            activity.startActivity(new Intent(activity, SelectRewardsActivity.class));
        }
        activity.finish();
    }

    /**
     * forBirthdate says which value the screen just collected. If it was the birth date, the
     * anniversary may still be pending. If it was the anniversary, the anniversary flag is
     * ignored, so the same screen is not shown again.
     */
    public static void advanceAfterBirthdate(final Activity activity, final boolean forBirthdate) {

        final Program program = LocalPersistence.getProgram(activity);
        final Customer customer = CustomerManager.getInstance().getCurrentCustomer();

        if (forBirthdate && customer.isMustRequestAnniversary()) {
            final Intent intent = new Intent(activity, EnterBirthdateActivity.class);
            intent.putExtra(EnterBirthdateActivity.EXTRA_IS_BIRTHDATE, false);
            activity.startActivity(intent);
        } else if (program.isRegistrationOnly()) {
            activity.startActivity(new Intent(activity, RegistrationOnlyActivity.class));
        } else {
            activity.startActivity(new Intent(activity, SelectRewardsActivity.class));
        }
        activity.finish();
    }
}
