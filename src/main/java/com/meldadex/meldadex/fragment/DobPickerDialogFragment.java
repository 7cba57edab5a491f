package com.meldadex.meldadex.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

  /**
   * Date-of-birth picker. The listener and initial date are plain fields set by newInstance, not
   * fragment arguments. When the screen is recreated, the dialog restores its own date and the host
   * fragment sets the listener again.
   */
  public class DobPickerDialogFragment extends DialogFragment {

    DatePickerDialog.OnDateSetListener dateSetListener;
    long dateOfBirth;

    public static DobPickerDialogFragment newInstance(DatePickerDialog.OnDateSetListener listener,
                                                      long dateOfBirth) {
        DobPickerDialogFragment fragment = new DobPickerDialogFragment();
        fragment.dateSetListener = listener;
        fragment.dateOfBirth = dateOfBirth;
        return fragment;
    }

    /**
     * Gives a picker shown under the tag "DOBPICKER" and restored with its screen the recreated
     * host's listener.
     */
    public static void listenToRestored(FragmentManager fragmentManager,
                                        DatePickerDialog.OnDateSetListener listener) {
        DobPickerDialogFragment shown = (DobPickerDialogFragment) fragmentManager.findFragmentByTag("DOBPICKER");
        if (shown != null) {
            shown.dateSetListener = listener;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the given date of birth as the default date in the picker
        Calendar date = Calendar.getInstance();
        // dateOfBirth is epoch milliseconds, split into fields in the device's default time zone.
        date.setTimeInMillis(dateOfBirth);
        int year = date.get(Calendar.YEAR);
        // Calendar months are zero-based, which is what DatePickerDialog expects, so the value is
        // passed unchanged.
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog, dateSetListener, year, month, day);
    }

}
