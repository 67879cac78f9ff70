/*
 * Builds an OK/Cancel alert from a message passed in the fragment arguments and forwards the
 * chosen button to an optional listener. Callers create it with newInstance, set the listener,
 * then show it. The message survives re-creation through the arguments, but the listener does not.
 */
package com.ralnoro.iwawa.iwawastore.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to confirm a message with OK or Cancel, and tells the listener which was chosen.
 */
public class ConfirmDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    private ConfirmListener mConfirmListener;

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * The message goes into the arguments rather than a field because the fragment manager
     * restores arguments when it re-creates the fragment.
     */
    public static ConfirmDialogFragment newInstance(String message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is not kept across re-creation, so a dialog restored by the system only
     * closes.
     */
    public void setConfirmListener(ConfirmListener listener) {
        mConfirmListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built from getActivity(), so it needs the fragment to be attached, which
        // holds while the fragment manager creates its dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mConfirmListener != null) {
                            mConfirmListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Cancel button calls onCancel. Dismissing with back or a tap
                        // outside calls neither listener method, because no cancel listener is set
                        // on the dialog.
                        if (mConfirmListener != null) {
                            mConfirmListener.onCancel();
                        }
                    }
                })
                .create();
    }
}
