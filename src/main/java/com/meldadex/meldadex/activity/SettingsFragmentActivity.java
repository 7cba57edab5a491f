/*
 * Shows and saves the user's profile settings. The activity hosts one SettingsFragment that fills
 * its fields from MeldaDexPreferences and fills the city spinner from the "locations" content URI
 * through a loader. The action-bar Save item validates the fields and writes them to the
 * preferences in checkEntries, then starts a UserProfileUpdateRequest. The request reports back
 * through mHandler, which shows a result dialog. A changed phone number sends the user on to
 * PhoneNumberVerificationActivity and closes this screen. The web view activity in this document
 * is separate.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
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
import com.meldadex.meldadex.service.ThreadedRequest;
import com.meldadex.meldadex.service.UserProfileUpdateRequest;

import java.util.Calendar;

public class SettingsFragmentActivity extends BaseFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the views built there use it.
		setTheme(R.style.Theme_Themegln);

		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	    // Default result for the caller; the handler replaces it with RESULT_CANCELED when a saved
	    // phone number change needs verification.
	    setResult(RESULT_FIRST_USER);
	    
	    // After recreation the fragment manager restores the fragment itself, so a new one is
	    // added only when none is attached; otherwise two would stack in the content view.
	    if (fm.findFragmentById(android.R.id.content) == null) 
	    {
	        SettingsFragment settingsFragment = SettingsFragment.newInstance(getIntent().getExtras());
	        fm.beginTransaction().add(android.R.id.content, settingsFragment).commit();
	    }
  		  
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		((MeldaDexApplication)this.getApplication()).trackView("Settings View");
	    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        // Up navigation just closes this activity, and the item counts as handled.
	        case android.R.id.home:
	            finish();
	        
	        return true;
	        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	
	
	
	/**
	 * Fragment holding the settings form; it also acts as the loader callback for the city list.
	 */
	public static class SettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
	{
	    TextView firstNameLabel, lastNameLabel, phoneNumberLabel, dateOfBirthLabel, loginAccountLabel, cityLabel, genderSpinnerLabel; 
		TextView passwordLabel, confirmPwdLabel, emailLabel;
		TextView aboutGLNLabel;
		EditText phoneNumberEditText;
		Button aboutGlnButton, termsOfServiceButton, privacyButton;
		TableLayout settingsTable;
		Button dobButton, submitButton;
		Spinner citySpinner, genderSpinner;
		ToggleButton automaticLoginToggleButton, smsNotifyToggleButton, pushNotifyToggleButton, emailNotifyToggleButton;
		TextView appBuildNumberLabel;
		MenuItem saveButton;	
		TextView firstNameTextView, lastNameTextView, passwordTextView, cnfPwdTextView, emailTextView;
		/**
		 * Created in setupHandler from onCreateView, before the Save item can be tapped, and
		 * passed to the update request so its result is handled on this fragment.
		 */
		Handler mHandler;
		ProgressDialog progressDialog;
		/**
		 * Chosen birth date in epoch milliseconds. It is read from preferences in wireupView,
		 * changed only by OnDateSelectedListener, and checked and saved by checkEntries.
		 */
		long dateOfBirth;
		OnDateSelectedListener onDateSelectedListener;
		
		static final int DIALOG_PROGRESS 		  = 0;
		static final int DIALOG_UPDATE_COMPLETED  = 1;
		static final int DIALOG_ERROR 			  = 2;
		static final int DOB_PICKER_DIALOG        = 3;
		
		static final int SUBMIT_UPDATED_PROFILE = 0;
		
		/**
		 * Phone number as stored when the view was built; checkEntries compares the edited value
		 * against it.
		 */
		String mOldPhoneNumber = "";
		Boolean mPhoneNumberChanged = false;
    	
    	static final int CITY_LOADER = 0;
    
    	public static SettingsFragment newInstance(Bundle args) 
    	{
    		SettingsFragment fragment = new SettingsFragment();
	        fragment.setArguments(args);
	        return fragment;
	    }
    	
    	@Override
	    public void onActivityCreated(Bundle savedInstanceState) 
    	{
	        super.onActivityCreated(savedInstanceState);
	        // Without this call onCreateOptionsMenu is never called and the Save item does not
	        // appear.
	        setHasOptionsMenu(true); // this is how we get the menu to show
	        
	        View rootView = getView();
	        
	        // The watcher formats the phone text as it is typed, which is the form checkEntries
	        // measures for its length check.
	        PhoneNumberFormattingTextWatcher phoneNumberFormattingTextWatcher = new PhoneNumberFormattingTextWatcher();
	        TextView phoneNumber = rootView.findViewById(R.id.phone_number);
	        
	        phoneNumber.addTextChangedListener(phoneNumberFormattingTextWatcher);
	    }
    	
    	@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
		{
			// here we add the save button to the action bar
			MeldaDexPreferences.getSharedPreferences(this.getActivity());
		    ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
		    actionBar.setTitle("Settings");
	        
	        saveButton = menu.add("Save");
	        saveButton.setTitle("Save");	
	        saveButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        // Returning false leaves the click unconsumed, so the activity's onOptionsItemSelected
	        // still receives it and passes it to its default case.
	        saveButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
	        {
		          public boolean onMenuItemClick(MenuItem item) 
		          {
		        	  // checkEntries(true) commits the preferences before the request starts. If
		        	  // any entry is rejected, nothing is saved and no dialog or request appears.
		        	  if(checkEntries(true))
		        	  {
		        		  progressDialog  = new ProgressDialog(getActivity());
		      	          
		        		  progressDialog.setMessage("Saving ...");
		        		  progressDialog.show();
		        		  
		        		  (new UserProfileUpdateRequest(getActivity(), mHandler)).start();
		        	  }

		              return false;
		          }
		    });
	  	}

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	    {
	    	View view = inflater.inflate(R.layout.settings_screen, container, false);
	        
	    	// wireupView must run before initLoader, because onLoadFinished needs citySpinner to
	    	// be assigned.
	    	wireupView(view);
	        setupHandler();
	        
	        getLoaderManager().initLoader(CITY_LOADER, null, this);
	        
	        return view;
	    }
	    
		/**
		 * Only CITY_LOADER has a query; it loads all rows of the locations URI, unfiltered and
		 * unsorted.
		 */
		public Loader<Cursor> onCreateLoader(int id, Bundle args) 
		{
		    switch (id) 
		    {
		    	case CITY_LOADER:
		    		Uri baseUri = Uri.withAppendedPath(MeldaDexPreferences.CONTENT_URI, "locations");
    		
		    		// Now create and return a CursorLoader that will take care of
		    		// creating a Cursor for the data being displayed.
		    		return new CursorLoader(this.getActivity(), baseUri, DatabaseContentProvider.LOCATION_COLUMN_PROJECTION,  null, null, null);
		    	default:
		    	// An invalid id was passed in
		    	return null;
		    }	
		}

		/**
		 * Binds the cursor to the spinner, then walks its rows to select the one whose first
		 * column matches the stored "location-id". If no row matches, or the stored default 0 is
		 * used, the spinner keeps its first item.
		 */
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
		{
        	SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, 
    				cursor, new String[] { "location", "_id" }, new int[] { android.R.id.text1 }, 0);
    
        	cursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		citySpinner.setAdapter(cursorAdapter);
    
    		SharedPreferences sharedPreferences = MeldaDexPreferences.getSharedPreferences(this.getActivity());
    		int defaultLocationID = sharedPreferences.getInt("location-id", 0);
    
    		if (cursor.moveToFirst())
    		{
	    		// The position counter goes up once per row, so it matches the adapter position.
	    		// For example, a match on the third row gives setSelection(2).
	    		int i = 0;
	    		
	    		do 
	    		{
	    			if (cursor.getInt(0) == defaultLocationID) 
	    			{
	    				citySpinner.setSelection(i);
	    				break;
	    			}
	    			
	    			i++;
	    		}
	    		while (cursor.moveToNext());
    		}
       	}

        public void onLoaderReset(Loader<Cursor> loader) 
        {
        }
        
	    /**
	     * Fills every field from the stored preferences, using empty strings, false, or -1 for
	     * gender when a value is missing. It also wires the date-of-birth and About buttons.
	     */
	    private void wireupView(View view)
	    {
	    	onDateSelectedListener = new OnDateSelectedListener();
	    	
	    	DobPickerDialogFragment.listenToRestored(getActivity().getSupportFragmentManager(), onDateSelectedListener);
	    
			SharedPreferences sharedPreferences = MeldaDexPreferences.getSharedPreferences(this.getActivity());
			
			firstNameTextView = view.findViewById(R.id.first_name);
			firstNameTextView.setText(sharedPreferences.getString("first-name", ""));

			
			lastNameTextView = view.findViewById(R.id.last_name);
			lastNameTextView.setText(sharedPreferences.getString("last-name", ""));

			phoneNumberEditText = view.findViewById(R.id.phone_number);
			phoneNumberEditText.setText(sharedPreferences.getString("phone-number", ""));
			mOldPhoneNumber =(sharedPreferences.getString("phone-number", ""));
			
			emailTextView = view.findViewById(R.id.email);
			emailTextView.setText(sharedPreferences.getString("email", ""));
			
			passwordTextView = view.findViewById(R.id.password);
			passwordTextView.setText(sharedPreferences.getString("password", ""));
			
			cnfPwdTextView = view.findViewById(R.id.confirm_pwd);
			// The confirm field starts with the stored password so the two match and an unchanged
			// password passes checkEntries.
			cnfPwdTextView.setText(sharedPreferences.getString("password", ""));
			
			genderSpinner = view.findViewById(R.id.gender);
		    int currentGender = sharedPreferences.getInt("gender", -1);
		   
		    // Stored gender maps to spinner positions: -1 to 0 (not set), 0 to 1, and 1 to 2. Any
		    // other stored value leaves the spinner's default selection.
		    if (currentGender == -1)
		    {
		    	// Not Set
		    	genderSpinner.setSelection(0);
		    }
		    else if (currentGender == 0)
		    {
		    	genderSpinner.setSelection(1);
		    }
		    else if (currentGender == 1)
		    {
		    	genderSpinner.setSelection(2);
		    }
			
			dobButton = view.findViewById(R.id.date_of_birth);

		    dobButton.setOnClickListener(new View.OnClickListener() 
		    {
				public void onClick(View view) 
				{
					DobPickerDialogFragment newFragment = DobPickerDialogFragment.newInstance(onDateSelectedListener, dateOfBirth);

					newFragment.show(getActivity().getSupportFragmentManager(), "DOBPICKER");
				}
			});
		  
		    Calendar calendar = Calendar.getInstance();

		    // With no stored "dob", the date defaults to the current time, which the button
		    // displays until a date is picked.
		    dateOfBirth = sharedPreferences.getLong("dob", calendar.getTimeInMillis());
   	
		    calendar.setTimeInMillis(dateOfBirth);

		    SystemUtils.setFormattedDate(calendar, dobButton);

		    citySpinner = view.findViewById(R.id.city);
		    
		    pushNotifyToggleButton = view.findViewById(R.id.push_notify);
		    pushNotifyToggleButton.setChecked(sharedPreferences.getBoolean("push-ok", true));
		    
		    emailNotifyToggleButton = view.findViewById(R.id.email_notify);
		    emailNotifyToggleButton.setChecked(sharedPreferences.getBoolean("email-ok", false));
		    
		    smsNotifyToggleButton = view.findViewById(R.id.sms_notify);
		    smsNotifyToggleButton.setChecked(sharedPreferences.getBoolean("sms-ok", false));
		    
		    automaticLoginToggleButton = view.findViewById(R.id.automatic_login);
		    automaticLoginToggleButton.setChecked(sharedPreferences.getBoolean("autologon-enabled", false));
		    
		    appBuildNumberLabel = view.findViewById(R.id.app_build_number);
		    appBuildNumberLabel.setText("App Build Number 3.39");
		    
		    view.findViewById(R.id.about_gln).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
		    	  Intent aboutUsIntent = new Intent(getActivity(), AboutUsFragmentActivity.class);
		    	  
		    	  startActivity(aboutUsIntent);
				}
			});			
	    }
	    
	    
	    
	    /**
	     * The handler closes the progress dialog, then shows an error dialog for any result other
	     * than ThreadedRequest.SUCCESS, or a "Setting Saved." dialog on success.
	     */
	    private void setupHandler()
	    {
	    	mHandler = new Handler()
			{
		      @Override
		      public void handleMessage(Message message)
		      {
		    	  progressDialog.dismiss();
		    	  
		    	  if (message.what != ThreadedRequest.SUCCESS)
		    	  {
		    		  new AlertDialog.Builder(getActivity())
		        	.setTitle("An error ocurred")
		        	.setMessage("An error has occured processing your request. Please try again.")
		        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		        	{
		        	    public void onClick(DialogInterface dialog, int which) 
		        	    { 
		        	        dialog.dismiss();
		        	    }
		        	})
		        	.show(); 
		    	  }
		    	  else
		    	  {
		        	  new AlertDialog.Builder(getActivity())
		        	  .setMessage("Setting Saved.")
		        	  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		        	  {
		        	    public void onClick(DialogInterface dialog, int which) 
		        	    { 
		        	        dialog.dismiss();
		        	        
		        	        // Set by checkEntries when the number differs from mOldPhoneNumber.
		        	        // Confirming the dialog then starts verification and finishes this
		        	        // activity with RESULT_CANCELED.
		        	        if (mPhoneNumberChanged)
		        	        {
		        	        	getActivity().setResult(RESULT_CANCELED);
		        	        
		        	        	Intent intent = new Intent(getActivity(), PhoneNumberVerificationActivity.class);
		        	        	
		        	 	    	startActivity(intent);
		        	 	    
		        	 	    	getActivity().finish();
		        	        }
		        	    }
		        	   }).show();
		    	  }

		    	  super.handleMessage(message);
		      }
			};
	    }
    	
	    /**
	     * Each entry is checked in order and its value put in a shared-preferences editor. The
	     * first rejected entry returns false before commit, so no edit from that pass is stored.
	     * Only the password mismatch or a password under 6 characters shows an error on the
	     * fields.
	     */
	    private boolean checkEntries(boolean save)
	    {
			passwordTextView.setError(null);
			cnfPwdTextView.setError(null);
			
			SharedPreferences.Editor editor = MeldaDexPreferences.getSharedPreferences(this.getActivity()).edit();
			
			String value = firstNameTextView.getText().toString().trim();
			
			if (value.length() == 0)
			{
				return false;
			}
			
			editor.putString("first-name", value);
			
			value = lastNameTextView.getText().toString().trim();
			
			if (value.length() == 0)
			{
				return false;
			}
			
			editor.putString("last-name", value);
			
			value = phoneNumberEditText.getText().toString().trim();
			
			// The formatted number must be exactly 14 characters long. For example, ten digits
			// shown as (xxx) xxx-xxxx make 14.
			if (value.length() != 14)
			{
				return false;
			}
			
			editor.putString("phone-number", value);
			
			value = emailTextView.getText().toString().trim();
			
			if (value.length() == 0 || value.contains("@") == false)
			{
				return false;
			}
			
			editor.putString("email", value);
			
			value = passwordTextView.getText().toString().trim();
			
			// An empty password field keeps the stored password. A non-empty one must have at
			// least 6 characters and equal the confirm field.
			if (value.length() != 0)
			{
				String cnfPwd = cnfPwdTextView.getText().toString().trim();
				
				if (value.length() < 6 || value.equals(cnfPwd) == false)
				{
					passwordTextView.setError("Your passwords don't match.");
					
					cnfPwdTextView.setError("Your passwords don't match.");
					
					return false;
				}
				
				editor.putString("password", value);
				
			}
			
			// This reverses the mapping in wireupView: position 1 stores 0 and position 2 stores
			// 1. Position 0 (not set) or no selection (-1) rejects the save.
			int genderNbr = genderSpinner.getSelectedItemPosition();
			
			if (genderNbr <= 0)
			{
				return false;
			}
			else if (genderNbr == 1)
			{
				editor.putInt("gender", 0);
			}
			else if (genderNbr == 2)
			{
				editor.putInt("gender", 1);
			}
			
			// A birth date at or after the present moment is rejected.
			if (dateOfBirth >= System.currentTimeMillis())
			{
				return false;
			}
			
			editor.putLong("dob", dateOfBirth);
			
			// The spinner's selected item is the adapter's cursor placed on the selected row, so
			// its first column gives that row's location id. Ids of 0 or less, or no selection,
			// reject the save.
			Cursor cursor = (Cursor)citySpinner.getSelectedItem();
			
			int locationID = cursor == null ? 0 : cursor.getInt(0);
			
			if (locationID <= 0)
			{
				return false;
			}
			
			editor.putInt("location-id", locationID);
			
			editor.putBoolean("push-ok", pushNotifyToggleButton.isChecked());
			editor.putBoolean("email-ok", emailNotifyToggleButton.isChecked());
			editor.putBoolean("sms-ok", smsNotifyToggleButton.isChecked());
			editor.putBoolean("autologon-enabled", automaticLoginToggleButton.isChecked());
			
			// This is reached only after every check passes. A changed number marks the stored
			// number as unvalidated, and the handler then sends the user to verification.
			if (mOldPhoneNumber.equalsIgnoreCase(phoneNumberEditText.getText().toString().trim()) == false)
			 {
				editor.putBoolean("phone-number-validated", false);
				mPhoneNumberChanged = true;
			 }

			if (save)
			{
				// commit writes synchronously, so the preferences are stored before the update
				// request starts.
				editor.commit();
			}
			
			return true;
	    }
    	
	    /**
	     * Receives the date from the birth-date picker. A date is accepted only if 10:00 on that
	     * day lies at least the threshold before now; accepted dates update dateOfBirth and the
	     * button text.
	     */
	    private class OnDateSelectedListener implements DatePickerDialog.OnDateSetListener 
	    {
		    public void onDateSet(DatePicker view, int year, int month, int day) 
		    {
		    	Calendar calendar = Calendar.getInstance();
		        
		    	// The month is zero-based, as DatePicker supplies it. The time is fixed at 10:00
		    	// so the age check does not depend on the current clock time.
		    	calendar.set(year, month, day, 10, 0);
		    	
		    	long difference = (System.currentTimeMillis() - calendar.getTimeInMillis());
		    	
		    	// roughly 18 years in milliseconds; a younger date is refused and the earlier one kept
		    	if (difference >= 5.68025E11)
		    	{
		    		dateOfBirth = calendar.getTimeInMillis();
		    		
		    		SystemUtils.setFormattedDate(calendar, dobButton);
		    	}
		    	else
		    	{
		       	    new AlertDialog.Builder(getActivity())
		            .setTitle("You must be at least 18 years old")
		            .setMessage("You must be at least 18 years old.")
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int which) 
		            	{
		            		dialog.dismiss();    
		            	}
		            }).show();        		
		    	
		    	}
		    }
	    }
	}
}
