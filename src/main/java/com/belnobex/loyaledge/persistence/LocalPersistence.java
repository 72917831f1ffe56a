/*
 * Keeps the kiosk's loyalty program and a set of customer phone numbers awaiting check-in
 * processing as Gson JSON in app-private files, and keeps a few flags in the default
 * SharedPreferences. The program and the check-in set are each cached in a static field after a
 * load or save, so later reads skip the file. clearProgram drops both the program cache and its
 * file. Check-in changes go through getCustomerCheckInsToProcess, change the cached set, then
 * rewrite the whole file. Preference setters use apply, so the disk write is queued rather than
 * finished when the setter returns.
 */
package com.belnobex.loyaledge.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnobex.loyaledge.activity.LoginActivity;
import com.belnobex.loyaledge.model.CustomerCheckInsToProcess;
import com.belnobex.loyaledge.model.Program;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

/**
 * Provides static access to locally stored data using
 * private files and SharedPreferences.
 */
public final class LocalPersistence {
    private static final String TAG = "LocalPersistence";
    /**
     * PROGRAM_KEY and CHECKINS_KEY are file names for openFileOutput and openFileInput, while the
     * other three keys name entries in the default SharedPreferences.
     */
    private static final String PROGRAM_KEY = "current_program";
    private static final String LAST_PROGRAM_SYNC_KEY = "last_program_update_check";
    private static final String CURRENT_ACTIVITY_KEY = "current_activity_class_name";
    private static final String KIOSK_MODE_ACTIVE_KEY = "kiosk_mode";
    private static final String CHECKINS_KEY = "customer_checkins";


    /**
     * Process-wide caches shared by every caller; null means not loaded yet, or for program,
     * cleared by clearProgram.
     */
    private static Program program = null;
    private static CustomerCheckInsToProcess customerCheckIns = null;

    public static void saveProgram(Program program, Context context) {
        // Encoded with the platform default charset, which the InputStreamReader in getProgram
        // also uses, so writing and reading stay symmetric.
        byte[] programContent = gson().toJson(program).getBytes();
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier program file instead of appending to it.
            fos = context.openFileOutput(PROGRAM_KEY, Context.MODE_PRIVATE);
            fos.write(programContent);
            // The cache is updated only after write returns, so if opening or writing throws, the
            // previously cached program stays in place.
            LocalPersistence.program = program;
        } catch (IOException ex) {
            Log.e(TAG, "Could not store program locally", ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to close output stream when writing program locally", ex);
                }
            }
        }
    }

    public static Program getProgram(Context context) {
        // Returns the cached instance without touching the file, so a changed file is not seen
        // until clearProgram resets the cache.
        if (program != null) {
            return program;
        }

        FileInputStream fis;
        try {
            fis = context.openFileInput(PROGRAM_KEY);
        }
        catch (FileNotFoundException ex) {
            // No saved program yet: callers get null and the cache stays unset.
            return null;
        }

        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // readLine drops line terminators; the JSON that Gson writes here is a single line, so
            // joining without separators loses nothing.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ex) {
            // A read failure leaves sb holding whatever was read so far, and that partial text is
            // still handed to Gson below.
            Log.e(TAG, "Could not read program locally", ex);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ex) {
                Log.e(TAG, "Failed to close input stream when reading program locally", ex);
            }
        }

        // An empty file gives an empty string, for which Gson returns null, so program stays null
        // and the next call reads the file again; malformed JSON throws an unchecked
        // JsonSyntaxException to the caller.
        program = gson().fromJson(sb.toString(), Program.class);

        return program;
    }

    public static void clearProgram(Context context) {
        program = null;
        // deleteFile returns false when no file existed; that is only logged, because the cache
        // has already been cleared.
        if (!context.deleteFile(PROGRAM_KEY)) {
            Log.w(TAG, "Attempted to delete program file but it was not found.");
        }
    }

    public static CustomerCheckInsToProcess getCustomerCheckInsToProcess(Context context) {
        // A cached object whose set was nulled gets a fresh empty HashSet before it is returned.
        if (customerCheckIns != null) {
            if (customerCheckIns.getPhoneNumbers() == null) {
                customerCheckIns.setPhoneNumbers(new HashSet<String>());
            }

            return customerCheckIns;
        }

        FileInputStream fis;
        try {
            fis = context.openFileInput(CHECKINS_KEY);
        }
        catch (FileNotFoundException ex) {
            // A missing file returns a new object without caching it or replacing its set; the add
            // and remove methods assign the result to the cache themselves.
            return new CustomerCheckInsToProcess();
        }

        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Could not write customer check-ins locally", ex);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ex) {
                Log.e(TAG, "Failed to close input stream when reading customer check-ins locally", ex);
            }
        }

        // This local shadows the static cache until it is fully prepared; an empty file makes Gson
        // return null, which is replaced by a new object.
        CustomerCheckInsToProcess customerCheckIns = gson().fromJson(sb.toString(), CustomerCheckInsToProcess.class);
        if (customerCheckIns == null) {
            customerCheckIns = new CustomerCheckInsToProcess();
        }

        if (customerCheckIns.getPhoneNumbers() == null) {
            customerCheckIns.setPhoneNumbers(new HashSet<String>());
        }

        // Cached only after the set has been made non-null, so this path never caches an object
        // with a null set.
        LocalPersistence.customerCheckIns = customerCheckIns;

        return customerCheckIns;
    }

    /**
     * Adds a customer's phone number to the in-memory set of customer
     * phone numbers to process and it also stores the set in local storage.
     *
     * @param phoneNumber Phone number to add.
     * @param context     Needed for accessing local storage.
     */
    public static void addCustomerCheckInToProcess(String phoneNumber, Context context) {
        // Assigning the result also caches the new object returned when no file exists, so the
        // change below lands on the instance that gets saved.
        customerCheckIns = getCustomerCheckInsToProcess(context);
        customerCheckIns.getPhoneNumbers().add(phoneNumber);

        saveCustomerCheckIns(context);
    }

    /**
     * Removes a customer's phone number from the in-memory set of customer
     * phone numbers to process and it also updates the set in local storage.
     *
     * @param phoneNumber Phone number to remove.
     * @param context     Needed for accessing local storage.
     */
    public static void removeCustomerCheckInToProcess(String phoneNumber, Context context) {
        // Same load, change, save order as adding, so the file always mirrors the cached set after
        // a removal.
        customerCheckIns = getCustomerCheckInsToProcess(context);
        customerCheckIns.getPhoneNumbers().remove(phoneNumber);

        saveCustomerCheckIns(context);
    }

    private static void saveCustomerCheckIns(Context context) {
        // Fetched again so the cache is non-null before serializing; here it returns the cached
        // instance the caller just changed.
        customerCheckIns = getCustomerCheckInsToProcess(context);

        byte[] checkinsContent = gson().toJson(customerCheckIns).getBytes();
        FileOutputStream fos = null;
        try {
            // The whole set is written each time, replacing the previous file.
            fos = context.openFileOutput(CHECKINS_KEY, Context.MODE_PRIVATE);
            fos.write(checkinsContent);
        } catch (IOException ex) {
            Log.e(TAG, "Could not write customer check-ins locally", ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to close output stream when writing customer check-ins locally", ex);
                }
            }
        }
    }

    public static boolean isKioskModeActive(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the flag has never been stored.
        return sharedPreferences.getBoolean(KIOSK_MODE_ACTIVE_KEY, false);
    }

    public static void setKioskModeActive(boolean active, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KIOSK_MODE_ACTIVE_KEY, active);
        // apply updates the in-memory preferences at once, so an immediate read sees the new value
        // even before the disk write finishes.
        editor.apply();
    }

    public static long getLastProgramSync(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means never synced; LoadProgramTask stores System.currentTimeMillis values here.
        return sharedPreferences.getLong(LAST_PROGRAM_SYNC_KEY, 0);
    }

    public static void setLastProgramSync(long time, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_PROGRAM_SYNC_KEY, time);
        editor.apply();
    }

    public static String getCurrentActivityName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to LoginActivity's class name when nothing has been stored.
        return sharedPreferences.getString(CURRENT_ACTIVITY_KEY, LoginActivity.class.getName());
    }

    public static void setCurrentActivityName(String activityClassName, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_ACTIVITY_KEY, activityClassName);
        editor.apply();
    }

    public static Gson gson() {
        // Builds a new default Gson on every call, with no custom adapters or naming policy.
        return new GsonBuilder().create();
    }
}
