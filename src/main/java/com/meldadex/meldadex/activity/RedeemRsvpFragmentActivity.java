/*
 * Shows an admission ticket built from the launching intent's extras and the user's stored name.
 * The activity adds its fragment to the content root only when none is there yet, so a recreated
 * activity keeps the restored fragment. The fragment looks up its views in onCreateView, then
 * fills them from its arguments and shared preferences. The help button sends the guest and event
 * details to a support email through a chooser. The close button clears the stored event id and
 * finishes the activity.
 */
package com.meldadex.meldadex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.SystemUtils;

public class RedeemRsvpFragmentActivity extends BaseFragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must come before super.onCreate so the theme applies to the window and views
		// created during it.
		setTheme(R.style.Theme_Themegln);
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().hide();
		// Add the fragment on initial activity setup  
		Fragment ticketFragment = fm.findFragmentById(android.R.id.content);
		// After recreation the fragment manager has already restored the fragment. Adding another
		// here would stack a second copy on the same container.
		if (ticketFragment == null){
			// The intent's extras become the fragment's arguments, so every key the fragment reads
			// must be set by whoever launches this activity.
			ticketFragment = RedeemRsvpFragment.newInstance(getIntent().getExtras());
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(android.R.id.content, ticketFragment);
			transaction.commit();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MeldaDexApplication application = (MeldaDexApplication) getApplication();
		application.trackView("Ticket View");
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	            // Goes to the parent activity declared for this one, reusing the existing task.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        }
	    }
	    return super.onOptionsItemSelected(item);
	}
	/**
	 * Nested and static with only the implicit no-argument constructor, so the framework can
	 * re-create it after process death and give back its saved arguments.
	 */
	public static class RedeemRsvpFragment extends Fragment{
		private TextView userName;
		private TextView offer;
		private TextView date;
		private TextView venueName2;
		private TextView address1;
		private TextView address2;
		private TextView venueName;
		private TextView doorPolicy;
		/**
		 * Create a new instance of Content Fragment
		 */
		public static RedeemRsvpFragment newInstance(final Bundle arguments) {
			final RedeemRsvpFragment f = new RedeemRsvpFragment();		
			// setArguments keeps the bundle across fragment recreation, which a constructor
			// parameter would not.
			f.setArguments(arguments);
			return f;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Without this call the fragment's options menu callbacks are not invoked.
			setHasOptionsMenu(true);
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Admission Ticket");
        }
		
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
		        final Bundle savedInstanceState) {
		    final View rootView = inflater.inflate(R.layout.ticket_view,
		            container, false);
		    // Held in a final local so the help click listener below can read it when it fires
		    // later.
		    final Bundle arguments = getArguments();
		    this.venueName = rootView.findViewById(R.id.venueName);
		    this.userName = rootView.findViewById(R.id.username);
		    this.date = rootView.findViewById(R.id.date);
		    this.offer = rootView.findViewById(R.id.offer);
		    this.venueName2 = rootView.findViewById(R.id.venueName2);
		    this.address1 = rootView.findViewById(R.id.address1);
		    this.address2 = rootView.findViewById(R.id.address2);
		    this.doorPolicy = rootView.findViewById(R.id.doorPolicy);
            rootView.findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MeldaDexApplication.sharedInstance.trackEvent("Ticket View", "Invoked Help");
					StringBuffer sb = new StringBuffer();
					sb.append("GuestName: ").append(userName.getText()).append("\n");
					// get rather than getString appends the value's string form whatever its
					// stored type, so a numeric event id also prints.
					sb.append("Event Id:").append(arguments.get("event-id")).append("\n");
					sb.append("Event Name: ").append(arguments.getString("event-name")).append("\n");
					sb.append("Date: ").append(arguments.getString("date-description"));
					
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// message/rfc822 is the MIME type of an email message, so the chooser lists
					// mail apps.
					emailIntent.setType("message/rfc822");
	
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Guest List Nation RSVP Support");
					emailIntent.putExtra(Intent.EXTRA_TEXT,sb.toString());
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "support@company.example" });
					startActivity(Intent.createChooser(emailIntent, "Email Us"));
				}
			});
            rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The stored event id is reset before the screen closes.
					MeldaDexPreferences.setEventIdToOpen("");
					MeldaDexApplication.sharedInstance.trackEvent("Ticket View", "Invoked Close");
					getActivity().finish();
				}
			});
            // Must run after every field above is assigned, since it writes into each of those
            // views.
            initializeFromData();
		    return rootView;
		}
		private void initializeFromData() {
			final Bundle arguments = getArguments();
			final SharedPreferences prefs = MeldaDexPreferences.getSharedPreferences(getActivity());
			this.venueName.setText(arguments.getString("venue-name"));
			this.venueName2.setText(arguments.getString("venue-name"));
			// Missing names default to empty strings, so with only "Ann" stored as first name the
			// text is "Ann " with a trailing space.
			this.userName.setText(String.format("%s %s",prefs.getString("first-name", ""),prefs.getString("last-name", "")));
			this.date.setText(arguments.getString("date-description"));
			this.offer.setText(arguments.getString("offer"));
			this.address1.setText(arguments.getString("address"));
			// This view shows the "name" extra in title case, while address1 shows the "address"
			// extra unchanged.
			this.address2.setText(SystemUtils.toTitleCase(arguments.getString("name")));
			this.doorPolicy.setText(arguments.getString("general-text-2"));
		}
		
	}

}
