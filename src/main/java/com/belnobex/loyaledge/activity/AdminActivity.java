/*
 * Shows the check-ins for one chosen date in a list. The date lives only in the calendar field,
 * and getDate turns it into yyyy-MM-dd for both the button label and the request. Picking a date
 * therefore updates the calendar, relabels the button and reloads. refreshData fetches the history
 * on a background thread and hands the items to the adapter on the main thread. A failed load ends
 * in an empty list, not an error message.
 */
package com.belnobex.loyaledge.activity;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Button;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.adapter.CheckInHistoryAdapter;
import com.belnobex.loyaledge.client.response.CheckInHistoryResponse;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.model.CheckInHistoryItem;
import com.belnobex.loyaledge.util.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Staff screen listing the check-ins of one date (today at first). Purchases are entered from the
 * list through CheckInHistoryAdapter.
 */
public class AdminActivity extends BaseActivity {

    private static final String TAG = AdminActivity.class.getSimpleName();
    /**
     * Month and day are padded to two digits, so month 3 is written 03.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Starts at the current date. Only year, month and day are changed later, and the time of day
     * never reaches the request because DATE_FORMAT leaves it out.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Created once, so each reload replaces the rows of this same adapter through submitList.
     */
    private final CheckInHistoryAdapter adapter = new CheckInHistoryAdapter();

    private Button dateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        dateButton = findViewById(R.id.admin_date_button);
        dateButton.setText(getDate());
        // The picker opens on the calendar's current date. Its month is zero-based, as Calendar
        // expects, so it goes straight into calendar.set. DialogUtils shows the picker without
        // dropping immersive mode.
        dateButton.setOnClickListener(v -> DialogUtils.showAlertDialog(new DatePickerDialog(this, (picker, year, month, day) -> {
            calendar.set(year, month, day);
            dateButton.setText(getDate());
            refreshData();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)), this));

        RecyclerView recyclerView = findViewById(R.id.admin_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        setProgressView(findViewById(R.id.progress_admin));
        setWindowVisibilityAsImmersive();

        // The first load covers today, since the calendar has not been changed yet.
        refreshData();
    }

    public void refreshData() {
        showHideProgress(true);
        // Read on the main thread before the task starts, so a date picked while this load runs
        // does not change what this request asks for.
        final String date = getDate();

        new AsyncTask<Void, Void, CheckInHistoryResponse>() {
            @Override
            protected CheckInHistoryResponse doInBackground(Void... voids) {
                try {
                    // execute() runs the call synchronously on this background thread. Retrofit's
                    // body() is null for a non-success HTTP status.
                    return ServiceGenerator.createDefaultService(AdminActivity.this).getCheckInHistory(date).execute().body();
                } catch (Exception e) {
                    // Any failure, including network errors or a missing stored program inside
                    // Service, is logged and turned into null.
                    Log.e(TAG, "An error occurred when loading the check-in history for " + date, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CheckInHistoryResponse response) {
                showHideProgress(false);
                List<CheckInHistoryItem> items = new ArrayList<>();
                // A null response, missing data or missing items all give an empty list, which
                // clears the rows of the previous date.
                if (response != null && response.getData() != null && response.getData().items != null) {
                    items = response.getData().items;
                }
                adapter.submitList(items);
            }
        }.execute();
    }

    /**
     * Forwards unchanged to showProgress.
     */
    public void showHideProgress(boolean show) {
        showProgress(show);
    }

    private String getDate() {
        // Locale.US keeps Western digits whatever the device locale is.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }
}
