/*
 * Asks a new customer whether to receive text messages. Yes and No report the answer through
 * onEnrolled, and Cancel calls onCanceled. Each then removes the fragment, and the listener hears
 * first, while the fragment is still attached. The privacy-policy and SMS-terms links only notify
 * the listener and leave the fragment in place.
 */
package com.belnobex.loyaledge.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnobex.loyaledge.R;

/**
 * Asks a new customer whether they want text messages. An answer or Cancel removes the fragment;
 * the legal links leave it on screen.
 */
public class ComplianceFragment extends Fragment {

    public interface ComplianceFragmentListener {
        void onEnrolled(boolean enrolled);
        void onPolicyClicked();
        void onSMSClicked();
        void onCanceled();
    }

    private ComplianceFragmentListener listener;

    /**
     * The listener is kept only in this field, not in the fragment's arguments.
     */
    public static ComplianceFragment newInstance(ComplianceFragmentListener listener) {
        ComplianceFragment fragment = new ComplianceFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compliance, container, false);

        view.findViewById(R.id.compliance_yes_button).setOnClickListener(v -> {
            listener.onEnrolled(true);
            remove();
        });
        view.findViewById(R.id.compliance_no_button).setOnClickListener(v -> {
            listener.onEnrolled(false);
            remove();
        });
        view.findViewById(R.id.compliance_cancel_button).setOnClickListener(v -> {
            listener.onCanceled();
            remove();
        });
        view.findViewById(R.id.compliance_privacy_policy).setOnClickListener(v -> listener.onPolicyClicked());
        view.findViewById(R.id.compliance_sms_terms).setOnClickListener(v -> listener.onSMSClicked());

        return view;
    }

    private void remove() {
        // commit() is asynchronous, so the fragment leaves on a later main-loop pass. The removal
        // is not added to the back stack, so Back does not restore it.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
