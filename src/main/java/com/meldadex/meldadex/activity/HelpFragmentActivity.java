/*
 * Shows a help screen of numbered steps, each a heading followed by a screenshot, in a list. The
 * activity puts one HelpListFragment into the content area. The fragment builds the items in
 * onActivityCreated and hands them to MeldaDexHelpEntryAdapter. It also adds an always-visible
 * contact action that opens an email app with a prefilled subject. The Up arrow simply finishes
 * the activity.
 */
package com.meldadex.meldadex.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexEntryHelpItem;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.MeldaDexSectionHelpItem;
import com.meldadex.meldadex.HelpItem;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.adapters.MeldaDexHelpEntryAdapter;

import java.util.ArrayList;

public class HelpFragmentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the views and action bar built there
		// use it.
		setTheme(R.style.Theme_Themegln);
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// Tapping Up reaches onOptionsItemSelected, which closes this screen rather than
		// navigating to a parent activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a configuration change the fragment manager restores the earlier fragment by
		// itself, so adding one only when none exists keeps two lists from stacking.
		if (fm.findFragmentById(android.R.id.content) == null) {
			HelpListFragment rootFragment = new HelpListFragment();
			fm.beginTransaction().add(android.R.id.content, rootFragment)
					.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MeldaDexApplication application = (MeldaDexApplication) getApplication();
		application.trackView("Help View");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Only the Up arrow is handled here; every other item goes to the superclass.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class HelpListFragment extends ListFragment {

		/**
		 * The list starts empty in the constructor and is filled in onActivityCreated. The adapter
		 * is given this same list.
		 */
		private ArrayList<HelpItem> helpItems;

		public HelpListFragment() {
			helpItems = new ArrayList<HelpItem>();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			MeldaDexPreferences
					.getSharedPreferences(getActivity());

			// This is required, or onCreateOptionsMenu is never called and the contact action
			// never appears.
			setHasOptionsMenu(true);

			// Items alternate between a section heading and an entry holding a screenshot decoded
			// from a drawable resource. The adapter shows them in this order.
			helpItems.add(new MeldaDexSectionHelpItem(null, "1. Search Events", MeldaDexSectionHelpItem.FONT_SIZE_UNDEF));
			helpItems.add(new MeldaDexEntryHelpItem(null, "http://null/", BitmapFactory.decodeResource(
					getActivity().getResources(), R.drawable.glnhelp1)));

			helpItems.add(new MeldaDexSectionHelpItem(null, "2. RVSP for Event", MeldaDexSectionHelpItem.FONT_SIZE_UNDEF));
			helpItems.add(new MeldaDexEntryHelpItem(null, "http://null/", BitmapFactory.decodeResource(
					getActivity().getResources(), R.drawable.glnhelp2)));

			helpItems.add(new MeldaDexSectionHelpItem(null, "3. Then Click the RSVP for the Event",
					MeldaDexSectionHelpItem.FONT_SIZE_UNDEF));
			helpItems.add(new MeldaDexEntryHelpItem(null, "http://null/", BitmapFactory.decodeResource(
					getActivity().getResources(), R.drawable.glnhelp3)));

			// Step four passes an explicit font size of 10 where the other headings pass
			// FONT_SIZE_UNDEF.
			helpItems.add(new MeldaDexSectionHelpItem(null, "4. Then Show Your Ticket to the Front Door Host",
					10));
			helpItems.add(new MeldaDexEntryHelpItem(null, "http://null/", BitmapFactory.decodeResource(
					getActivity().getResources(), R.drawable.glnhelp4)));

			setListAdapter(new MeldaDexHelpEntryAdapter(getActivity(), helpItems));
			// ListFragment shows a progress spinner until this call, so the list appears only once
			// the adapter is set.
			setListShown(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Help");

			// The item is built in code with no menu resource. It is added again every time the
			// options menu is created.
			MenuItem contactus = menu.add("Contact us");
			contactus.setTitle("Contact us");
			contactus.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			contactus.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {

					MeldaDexApplication application = (MeldaDexApplication) getActivity()
							.getApplication();
					// The event is recorded before the intent is tried, so it is logged even when
					// no email app can open.
					application.trackEvent("Help View", "Invoked Help");

					try {

						// ACTION_SENDTO with a mailto URI limits the choice to email apps. If none
						// is installed, startActivity throws, and the empty catch swallows it.
						Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
						intent.setData(Uri
								.parse("mailto:support@helpdesk.example?subject=Guest%20List%20Nation%20Support%20Request"));
						getActivity().startActivity(intent);

					} catch (Exception ex) {
					}
					// Returning false leaves the click unconsumed, so the normal menu dispatch
					// still runs afterwards.
					return false;
				}
			});
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The superclass builds the standard ListFragment layout, which contains the list
			// under android.R.id.list.
			View rootView = super.onCreateView(inflater, container, savedInstanceState);

			ListView listView = rootView.findViewById(android.R.id.list);

			// A transparent cache hint stops the list from painting an opaque fill while
			// scrolling, so the themed background shows through along with the transparent list
			// background.
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setBackgroundColor(Color.TRANSPARENT);

			return rootView;
		}
	}
}
