/*
 * Fragment hosting a horizontal progress dialog whose title, message, maximum and cancelability
 * come from the argument bundle; newInstance sets no arguments, so callers must supply them. The
 * update methods act on the live dialog and do nothing while none is shown.
 */
package ru.obvonex.drivers10.service.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is null when none were set, and the calls below would then throw.
        Bundle args = getArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(args.getString("title"));
        dialog.setMessage(args.getString("message"));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(args.getInt("max"));
        // Cancelability is set on the fragment because DialogFragment applies its own flag to the
        // dialog it shows.
        setCancelable(args.getBoolean("cancelable"));
        return dialog;
    }

    public void updateProgress(int progress) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    public void setMessage(String message) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }
}
