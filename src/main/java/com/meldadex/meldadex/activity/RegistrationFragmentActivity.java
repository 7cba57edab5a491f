/*
 * Runs the account registration screen: the activity hosts a single RegistrationFragment that
 * holds the form, loads the city list through a CursorLoader, and keeps the action-bar Register
 * item enabled only while verifyEntries finds no problem. Every text, spinner, toggle and date
 * change goes through updateRegisterButtonState, which validates without saving. Tapping Register
 * validates again, this time committing the values to the app's shared preferences. It then shows
 * a progress dialog and starts a RegistrationRequest, whose outcome comes back as a Message to
 * mHandler. Success moves on to phone verification and closes this activity; a 409 response offers
 * the login screen, and any other failure shows a generic error.
 */
package com.meldadex.meldadex.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.fragment.DobPickerDialogFragment;
import com.meldadex.meldadex.provider.DatabaseContentProvider;
import com.meldadex.meldadex.service.RegistrationRequest;
import com.meldadex.meldadex.service.ThreadedRequest;

import java.util.Calendar;

public class RegistrationFragmentActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so it is in effect when the window and action bar
    // are created.
    setTheme(R.style.Theme_Themegln);
    super.onCreate(savedInstanceState);
    FragmentManager fm = getSupportFragmentManager();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The caller receives RESULT_FIRST_USER unless the registration handler replaces it with
    // RESULT_CANCELED on success; leaving via Up or Back keeps this value.
    setResult(RESULT_FIRST_USER);
    // On recreation the fragment manager restores the existing fragment into android.R.id.content,
    // so a new one is added only the first time; otherwise two forms would stack.
    if (fm.findFragmentById(android.R.id.content) == null) {
      // The launching intent's extras become the fragment's arguments.
      RegistrationFragment registration = RegistrationFragment.newInstance(getIntent().getExtras());
      fm.beginTransaction().add(android.R.id.content, registration).commit();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    ((MeldaDexApplication) getApplication()).trackView("Register View");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Up in the action bar simply finishes, returning whatever result is currently set.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Where all the UI for registration happens.
   */
  public static class RegistrationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    static final int DOB_PICKER_DIALOG = 1;
    static final int PROGRESS_DIALOG = 2;
    static final int DIALOG_SUCCESS = 3;
    static final int ERROR_DIALOG = 0;
    static final int REGISTER = 1;
    static final int CITY_LOADER = 0;
    static final int REQUERY = 0;
    /**
     * Created just before each request starts and dismissed first thing in mHandler, so the
     * handler relies on a request having been started from the Register item.
     */
    ProgressDialog progressDialog;
    EditText firstNameEditText, lastNameEditText,
        emailEditText, passwordEditText, confirmPwdEditText,
        phoneNumberEditText;
    Spinner genderSpinner, citySpinner;
    TextView dateOfBirthTextView, readTermsTextView;
    ToggleButton tosAgreeButton;
    /**
     * One listener instance is shared by every input, so any change reruns the same validation.
     */
    EntryChangeListener entryChangeListener;
    OnDateSelectedListener onDateSelectedListener;
    Cursor cityCursor;
    Handler mHandler;
    String errorText;
    TextView firstNameLabel, lastNameLabel, passwordLabel,
        confirmPwdLabel, emailLabel, phoneNumberLabel, genderSpinnerLabel,
        cityLabel, dateOfBirthLabel;

    /**
     * Milliseconds since the epoch; seeded in wireupView, replaced by an accepted picker date or
     * the stored "dob" preference, then checked and saved by verifyEntries.
     */
    long dateOfBirth;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    MenuItem registerButton;

    public static RegistrationFragment newInstance(Bundle args) {
      RegistrationFragment f = new RegistrationFragment();
      // Arguments set this way are kept by the fragment manager across recreation of the fragment.
      f.setArguments(args);
      return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Without this the fragment's onCreateOptionsMenu is never called and no Register item
      // appears.
      setHasOptionsMenu(true);
      TextView tv = getView().findViewById(R.id.phone_number);
      // The formatter rewrites the digits as they are typed, which is the form the 14-character
      // length check in verifyEntries expects.
      tv.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
      AppCompatActivity activity = (AppCompatActivity) getActivity();
      activity.getSupportActionBar().setTitle("Register");
      registerButton = menu.add("Register");
      registerButton.setTitle("Register");
      // The item starts disabled; it is enabled only once updateRegisterButtonState sees every
      // entry pass.
      registerButton.setEnabled(false);
      registerButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      registerButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // Validates a second time with storePrefsToo true, so the entries are committed to
          // preferences before RegistrationRequest starts; the request gets only the activity and
          // mHandler, not the values themselves.
          String errorText = verifyEntries(true);
          if (errorText == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Registering ...");
            progressDialog.show();
            new RegistrationRequest(getActivity(), mHandler).start();
          }
          // Returning false leaves the click unconsumed, so it continues to onOptionsItemSelected,
          // which has no case for this item.
          return false;
        }
      });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.registration_screen, container, false);
      // Views and listeners must exist before the loader starts, because onLoadFinished sets its
      // adapter on citySpinner.
      wireupView(v);
      setupHandler();
      // CITY_LOADER is the only id onCreateLoader handles; any other id yields a null loader.
      getLoaderManager().initLoader(CITY_LOADER, null, this);
      return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
      Loader<Cursor> loader = null;
      switch (loaderId) {
        case CITY_LOADER:
          Uri u = MeldaDexPreferences.CONTENT_URI;
          // City rows are queried from CONTENT_URI with "/locations" appended, using the
          // provider's location projection, with no selection or sort order.
          Uri cityUri = Uri.withAppendedPath(u, "locations");
          loader = new CursorLoader(getActivity(), cityUri,
              DatabaseContentProvider.LOCATION_COLUMN_PROJECTION, null, null, null);
          break;
      }
      return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // A fresh adapter wraps each delivered cursor; the "location" column is shown in text1, and
      // the row's first column is later read by verifyEntries as the city id.
      SimpleCursorAdapter cityAdapter = new SimpleCursorAdapter(getActivity(),
          android.R.layout.simple_spinner_item, cursor, new String[]{"location", "_id"},
          new int[]{android.R.id.text1}, 0
      );
      cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      citySpinner.setAdapter(cityAdapter);
    }

    private void wireupView(View v) {
      entryChangeListener = new EntryChangeListener();
      onDateSelectedListener = new OnDateSelectedListener();
      // Hands the new date listener to DobPickerDialogFragment together with the activity's
      // fragment manager, the same manager the picker is shown through under the tag "DOBPICKER".
      DobPickerDialogFragment.listenToRestored(getActivity().getSupportFragmentManager(), onDateSelectedListener);
      firstNameEditText = v.findViewById(R.id.first_name);
      firstNameEditText.addTextChangedListener(entryChangeListener);
      lastNameEditText = v.findViewById(R.id.last_name);
      lastNameEditText.addTextChangedListener(entryChangeListener);
      phoneNumberEditText = v.findViewById(R.id.phone_number);
      phoneNumberEditText.addTextChangedListener(entryChangeListener);
      emailEditText = v.findViewById(R.id.email);
      emailEditText.addTextChangedListener(entryChangeListener);
      passwordEditText = v.findViewById(R.id.password);
      passwordEditText.addTextChangedListener(entryChangeListener);
      confirmPwdEditText = v.findViewById(R.id.confirm_pwd);
      confirmPwdEditText.addTextChangedListener(entryChangeListener);
      genderSpinner = v.findViewById(R.id.gender);
      genderSpinner.setOnItemSelectedListener(entryChangeListener);
      // Default date of birth: roughly 18 years before now
      dateOfBirth = System.currentTimeMillis() - 568025000000L;
      dateOfBirthTextView = v.findViewById(R.id.date_of_birth);
      dateOfBirthTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The picker opens at the current dateOfBirth, so reopening it starts from the last
          // accepted date.
          DobPickerDialogFragment datePicker = DobPickerDialogFragment.newInstance(
              onDateSelectedListener, dateOfBirth
          );
          datePicker.show(getActivity().getSupportFragmentManager(),
              "DOBPICKER");
        }
      });
      citySpinner = v.findViewById(R.id.city);
      citySpinner.setOnItemSelectedListener(entryChangeListener);
      readTermsTextView = v.findViewById(R.id.read_terms_button);
      readTermsTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(getActivity(), AboutUsFragmentActivity.class);
          startActivity(i);
        }
      });
      tosAgreeButton = v.findViewById(R.id.agreetos);
      tosAgreeButton.setOnCheckedChangeListener(entryChangeListener);
      // Runs last because it writes into the views bound above.
      maybeInitializeFromFacebookResponse();
    }

    /**
     * Handler() without a looper binds to the calling thread; onCreateView runs on the main
     * thread, so results are handled there and dialogs and activity changes are allowed.
     */
    private void setupHandler() {
      mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // Dismissed before branching, so the dialog closes on success and on every failure
          // alike.
          progressDialog.dismiss();
          switch (msg.what) {
            case ThreadedRequest.SUCCESS:
              // Marks the outcome RESULT_CANCELED for the caller, then replaces this screen with
              // PhoneNumberVerificationActivity.
              getActivity().setResult(RESULT_CANCELED);
              Intent intent = new Intent(getActivity(), PhoneNumberVerificationActivity.class);
              startActivity(intent);
              getActivity().finish();
              break;
            default:
              // Failure messages carry the HTTP status in their data bundle under "responseCode".
              int code = msg.getData().getInt("responseCode");
              // A 409 means the email is already registered; its OK button opens LoginActivity
              // while this screen stays open underneath.
              if (code == ThreadedRequest.HTTP_BAD_409) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Account exists");
                builder.setMessage("An account already exists with your email. Please sign in.");
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(
                          DialogInterface dialog,
                          int which) {
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        startActivity(i);
                        dialog.dismiss();
                      }
                    });
                builder.show();
              } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
                builder.setTitle("An error ocurred");
                builder.setMessage("An error has occured processing your request. Please try again.");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog,
                                      int which) {
                    dialog.dismiss();
                  }
                });
                builder.show();
              }
              break;
          }
          super.handleMessage(msg);
        }
      };
    }

    /**
     * Returns the message for the first entry that fails, or null when all pass, checking in form
     * order: first name, last name, phone, email, password, gender, date of birth, city, terms.
     * Each valid value is put into a preferences editor along the way, but the editor is committed
     * only when storePrefsToo is true and everything passed; with false the edits are dropped.
     */
    private String verifyEntries(boolean storePrefsToo) {
      // Clears earlier password errors so they vanish once the passwords are corrected.
      passwordEditText.setError(null);
      confirmPwdEditText.setError(null);
      SharedPreferences pref = MeldaDexPreferences.getSharedPreferences(getActivity());
      SharedPreferences.Editor editor = pref.edit();
      String firstName = firstNameEditText.getText().toString().trim();
      if (firstName.length() > 0) {
        editor.putString("first-name", firstName);
      } else {
        return "Please enter your first name";
      }
      String lastName = lastNameEditText.getText().toString().trim();
      if (lastName.length() > 0) {
        editor.putString("last-name", lastName);
      } else {
        return "Please enter your first name";
      }
      String phone = phoneNumberEditText.getText().toString().trim();
      // A ten-digit number formatted as "(555) 123-4567" is exactly 14 characters; any other
      // length is refused.
      if (phone.length() == 14) {
        editor.putString("phone-number", phone);
      } else {
        return "Please enter a valid phone number";
      }
      String email = emailEditText.getText().toString().trim();
      if (email.length() > 5) {
        if (email.contains("@") && email.contains(".")) {
          editor.putString("email", email);
        } else {
          return "Please enter a valid email";
        }
      } else {
        return "Please enter a valid email";
      }
      String password = passwordEditText.getText().toString().trim();
      String confirm_password = confirmPwdEditText.getText().toString().trim();
      // Both fields are trimmed before comparing, so surrounding spaces are ignored; a 5-character
      // password fails even when the two match.
      if (password.length() < 6 || !password.equals(confirm_password)) {
        passwordEditText.setError("Your passwords don't match. Passwords must be at least 6 characters long.");
        confirmPwdEditText.setError("Your passwords don't match. Passwords must be at least 6 characters long.");
        return "Your passwords don't match. Passwords must be at least 6 characters long.";
      } else {
        editor.putString("password", password);
      }
      int genderPosition = genderSpinner.getSelectedItemPosition();
      // Position 0 counts as no choice; position 1 is stored as 0 and position 2 as 1.
      if (genderPosition > 0) {
        if (genderPosition == 1) {
          editor.putInt("gender", 0);
        } else if (genderPosition == 2) {
          editor.putInt("gender", 1);
        }
      } else {
        return "Please select your gender";
      }
      if (dateOfBirth < System.currentTimeMillis()) {
        editor.putLong("dob", dateOfBirth);
      } else {
        return "Please select appropriate date of birth";
      }
      Cursor selectedCity = (Cursor) citySpinner.getSelectedItem();
      // Before the loader delivers, or with an empty list, there is no selected cursor and the id
      // becomes 0, which is rejected; otherwise column 0 of the selected row is the id.
      int cityId = selectedCity == null ? 0 : selectedCity.getInt(0);
      if (cityId > 0) {
        editor.putInt("location-id", selectedCity.getInt(0));
      } else {
        return "Please select a city";
      }
      if (!tosAgreeButton.isChecked()) {
        return "You must agree to the terms of service to sign up";
      }
      if (storePrefsToo) {
        editor.commit();
      }
      return null;
    }

    private void updateRegisterButtonState() {
      // Text set before the menu is built (the Facebook prefill, a restored screen) has no button yet
      if (registerButton == null) {
        return;
      }
      // Runs the full check without saving, on every change.
      String errorText = verifyEntries(false);
      if (errorText == null) {
        registerButton.setEnabled(true);
      } else {
        registerButton.setEnabled(false);
      }
    }

    /**
     * Registered both when the picker is shown and for a restored picker, so either one reports
     * here.
     */
    private class OnDateSelectedListener implements DatePickerDialog.OnDateSetListener {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // monthOfYear is zero-based as DatePicker reports it; the hour is set to 10:00, while
        // seconds and milliseconds stay those of the current moment.
        calendar.set(year, monthOfYear, dayOfMonth, 10, 0);
        // Roughly 18 years in milliseconds; a younger date is refused and the earlier one kept
        if ((System.currentTimeMillis() - calendar.getTimeInMillis()) < 5.68025E11) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle("You must be at least 18 years old");
          builder.setMessage("You must be at least 18 years old to register.");
          builder.setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          builder.show();
        } else {
          // Only an accepted date updates the field, the label and the button state.
          dateOfBirth = calendar.getTimeInMillis();
          SystemUtils.setFormattedDate(calendar, dateOfBirthTextView);
          updateRegisterButtonState();
        }
      }
    }

    private class EntryChangeListener implements View.OnKeyListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, TextWatcher {
      /**
       * Each callback that signals a change reruns updateRegisterButtonState; the before- and
       * on-text callbacks stay empty since afterTextChanged covers every edit.
       */
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent e) {
        updateRegisterButtonState();
        return false;
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateRegisterButtonState();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        updateRegisterButtonState();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateRegisterButtonState();
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Only when a non-empty "fb-access-token" is stored does this prefill first name, last name,
     * email and date of birth, reading the same preference keys verifyEntries writes; missing or
     * empty values leave the fields as they are.
     */
    private void maybeInitializeFromFacebookResponse() {
      SharedPreferences pref = MeldaDexPreferences.getSharedPreferences(getActivity());
      String fbAccessToken = pref.getString("fb-access-token", null);
      if (fbAccessToken != null && !fbAccessToken.equals("")) {
        String firstName = pref.getString("first-name", null);
        if (firstName != null && !firstName.equals("")) {
          firstNameEditText.setText(firstName);
        }
        String lastName = pref.getString("last-name", null);
        if (lastName != null && !lastName.equals("")) {
          lastNameEditText.setText(lastName);
        }
        String email = pref.getString("email", null);
        if (email != null && !email.equals("")) {
          emailEditText.setText(email);
        }
        // -1 marks a missing "dob", keeping the default seeded earlier in wireupView.
        long dob = pref.getLong("dob", -1L);
        if (dob != -1L) {
          dateOfBirth = dob;
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(dateOfBirth);
          SystemUtils.setFormattedDate(c, dateOfBirthTextView);
        }
      }
    }

  }
}
