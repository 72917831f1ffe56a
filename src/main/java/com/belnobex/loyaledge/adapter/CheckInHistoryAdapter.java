/*
 * Shows check-in history rows in a RecyclerView and lets the user record a purchase amount for
 * each row. submitList replaces the rows and redraws them, and each bound row fills its text views
 * from a CheckInHistoryItem. Tapping a row's purchase field opens an amount dialog, and Save
 * starts SavePurchaseTask. The task shows progress, calls the service off the main thread, then
 * refreshes the AdminActivity and reports any failure. The hosting context must be an
 * AdminActivity, because both the view holder and the task cast it to that type.
 */
package com.belnobex.loyaledge.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.activity.AdminActivity;
import com.belnobex.loyaledge.client.response.SavePurchaseResponse;
import com.belnobex.loyaledge.client.service.Service;
import com.belnobex.loyaledge.client.service.ServiceGenerator;
import com.belnobex.loyaledge.model.CheckInHistoryItem;
import com.belnobex.loyaledge.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckInHistoryAdapter extends RecyclerView.Adapter<CheckInHistoryAdapter.CheckInHistoryViewHolder> {

    /**
     * Holds its own list of rows; submitList copies entries in, so the caller's list object is not
     * kept.
     */
    private final List<CheckInHistoryItem> items = new ArrayList<>();

    public void submitList(List<CheckInHistoryItem> items) {
        // Clearing first means the call replaces all rows rather than appending; addAll of a null
        // list throws after the old rows are already gone.
        this.items.clear();
        this.items.addAll(items);
        // Every row is rebound, since no per-item change is computed.
        notifyDataSetChanged();
    }

    @Override
    public CheckInHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself; the parent is still used for the
        // layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer, parent, false);

        return new CheckInHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckInHistoryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Runs in three steps: progress on before the call, the network call in the background, then
     * refresh and alerts on the main thread.
     */
    public static class SavePurchaseTask extends AsyncTask<Void, Void, SavePurchaseResponse> {
        private static final String TAG = "SavePurchaseTask";
        private final Context context;
        private final String checkInId;
        private final String amount;

        public SavePurchaseTask(Context context, String checkInId, String amount) {
            this.context = context;
            this.checkInId = checkInId;
            this.amount = amount;
        }

        @Override
        protected void onPreExecute() {
            // The context must be an AdminActivity or null; any other type fails this cast before
            // the null check runs.
            AdminActivity activity = (AdminActivity) context;
            if (activity != null) {
                activity.showHideProgress(true);
            }
        }

        @Override
        protected SavePurchaseResponse doInBackground(Void... voids) {
            // A fresh service is built on each run, on the background thread.
            Service service = ServiceGenerator.createDefaultService(context);

            try {
                // Any exception from the call is logged and yields a null result instead of being
                // thrown.
                return service.savePurchase(checkInId, amount).execute().body();
            } catch (Exception e) {
                Log.e(TAG, "An error occurred when saving the purchase " + amount + " for check-in " + checkInId, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(SavePurchaseResponse result) {
            AdminActivity activity = (AdminActivity) context;
            if (activity != null) {
                // The screen reloads either way, and a failed save is reported.
                activity.refreshData();
                // A null result means the call threw or returned no body, so a generic alert with
                // the typed amount is shown. A parsed but unsuccessful response shows the server's
                // message and error text instead, and a successful one shows nothing.
                if (result == null) {
                    activity.showAlert(activity.getString(R.string.save_purchase_error_title),
                            activity.getString(R.string.save_purchase_error_message, amount));
                } else if (!result.wasSuccessful()) {
                    activity.showAlert(result.getMessage(), result.getErrorMessage());
                }
            }
        }
    }

    public static class CheckInHistoryViewHolder extends RecyclerView.ViewHolder {

        public CheckInHistoryViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(CheckInHistoryItem item) {
            bindText(R.id.item_customer_date, item.date);
            bindText(R.id.item_customer_first_name, item.firstName);
            bindText(R.id.item_customer_last_name, item.lastName);
            bindText(R.id.item_customer_email, item.email);
            bindText(R.id.item_customer_phone, item.phone);
            bindText(R.id.item_customer_location, item.location);
            bindText(R.id.item_customer_points, item.totalPoints);
            // Shows the stored purchase unless it is null or exactly "0.00", in which case it
            // shows "Add". For example, "12.50" is shown as is, while "0.00" becomes "Add"; "0" is
            // still shown as "0".
            bindText(R.id.item_customer_purchase, item.purchase != null && !item.purchase.equals("0.00") ? item.purchase : "Add");

            // Setting the listener on every bind replaces the previous one, so a recycled view
            // always acts on its current item.
            itemView.findViewById(R.id.item_customer_purchase).setOnClickListener(view -> {
                View customView = LayoutInflater.from(view.getContext()).inflate(R.layout.view_purchase_alert, null);
                EditText purchaseText = customView.findViewById(R.id.purchase_text);
                // Prefills the dialog with the raw stored value, which can be "0.00" or null.
                purchaseText.setText(item.purchase);

                AdminActivity activity = (AdminActivity) itemView.getContext();
                DialogUtils.showAlertDialog(DialogUtils.alertDialogBuilder(activity)
                        .setTitle("Enter Purchase Amount")
                        .setView(customView)
                        .setPositiveButton("Save", (dialogInterface, i) -> {
                            // Sends the text exactly as entered, as a string, with the row's
                            // check-in id.
                            new SavePurchaseTask(itemView.getContext(), item.id, purchaseText.getText().toString()).execute();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create(), activity);
            });
        }

        /**
         * Each id passed in must be a TextView in the row layout, or the cast fails.
         */
        private void bindText(int resource, String text) {
            ((TextView)itemView.findViewById(resource)).setText(text);
        }
    }
}
