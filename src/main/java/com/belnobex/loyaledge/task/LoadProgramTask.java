/*
 * Fetches a program from the service by the given code on a background thread, then on the UI
 * thread saves a successful result through LocalPersistence and stamps the sync time. The listener
 * is optional: updateProgress fires first on every completion and on cancellation, then onSuccess
 * or onFailure follows unless the task was cancelled.
 */
package com.belnobex.loyaledge.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.client.response.ProgramResponse;
import com.belnobex.loyaledge.client.service.Service;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.model.Program;
import com.belnobex.loyaledge.persistence.LocalPersistence;

/**
 * Asynchronously loads the program information based on the given code.
 */
public class LoadProgramTask extends AsyncTask<Void, Void, ProgramResponse> {

    public interface LoadProgramTaskListener {
        void onSuccess(Program program);
        void onFailure(String message);
        void updateProgress();
    }

    private static final String TAG = "LoadProgramTask";
    private final Context context;
    private final String code;
    private final LoadProgramTaskListener taskListener;

    public LoadProgramTask(Context context, String code, LoadProgramTaskListener taskListener) {
        this.context = context;
        this.code = code;
        this.taskListener = taskListener;
    }

    @Override
    protected ProgramResponse doInBackground(Void... voids) {
        Service service = ServiceGenerator.createDefaultService(context);
        try {
            // A null body and any thrown exception both end as a null response, which
            // onPostExecute reports as a generic failure.
            return service.loadProgram(code).execute().body();
        } catch (Exception ex) {
            Log.e(TAG, "An error occurred when loading the program for code " + code, ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(ProgramResponse response) {
        if (taskListener != null) {
            taskListener.updateProgress();
        }

        if (response == null) {
            if (taskListener != null) {
                // Network and parse failures get a fixed string resource, while server-side
                // failures below pass on the server's own error message.
                taskListener.onFailure(context.getString(R.string.login_response_error));
            }

            return;
        }

        if (!response.wasSuccessful()) {
            if (taskListener != null) {
                taskListener.onFailure(response.getErrorMessage());
            }

            return;
        }

        Program program = response.getData();
        // The code used for the request is stored on the program before saving, so the saved copy
        // carries it.
        program.setCode(code);
        LocalPersistence.saveProgram(program, context);
        // Stored in epoch milliseconds and read back through LocalPersistence.getLastProgramSync.
        LocalPersistence.setLastProgramSync(System.currentTimeMillis(), context);

        if (taskListener != null) {
            taskListener.onSuccess(program);
        }
    }

    @Override
    protected void onCancelled() {
        if (taskListener != null) {
            taskListener.updateProgress();
        }
    }
}
