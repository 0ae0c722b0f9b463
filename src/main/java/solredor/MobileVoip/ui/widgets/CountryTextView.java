/*
 * Turns typed text into country tokens. On each text change it filters a copy of the application's
 * country list, which is loaded on first use. A country matches when any space-separated word of
 * its name, or its dialing prefix, starts with the query, ignoring case. The matches go into a new
 * adapter that replaces the old one. Each selected country shows as a chip inflated from a layout
 * with its name. Loading the list, swapping the adapter and notifying it each run between
 * CLock.getInstance().myLock() and myUnlock().
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.CountryArrayAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.ConfigurationControl.Country;
import solredor.MobileVoip.logging.Log;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Iterator;

public class CountryTextView extends TokenCompleteTextView<Country> {

	/**
	 * Stays null until the first text change fills it from the configuration.
	 */
	private ArrayList<Country> mCountryList = null;
	/**
	 * Replaced by a new instance on every text change, so references to it held elsewhere go
	 * stale.
	 */
	public CountryArrayAdapter mCountryAdapter = null;
	
	public CountryTextView(Context context) {
		super(context);
	}
	
	public CountryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CountryTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View getViewForObject(Country object) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing the parent with attachToRoot false gives the chip the parent's layout params
		// without adding it to the view tree.
		TextView tvCountry = (TextView) inflater.inflate(R.layout.countrylistview_selected, (ViewGroup) getParent(), false);
		tvCountry.setText(object.Name);
		return tvCountry;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	
		ArrayList<Country> countries = new ArrayList<Country>();
		// Loads the list lazily, so the application must already hold a ConfigurationControl when
		// the user first types.
		if (mCountryList == null) setCountryList();
		
		String sQuery = text.toString();
		// An empty query offers the whole list.
		if (sQuery != null && !sQuery.isEmpty()) {
			String sCountryParts[];
			boolean bFound;
			Iterator<Country> contryIterator = mCountryList.iterator();
			while (contryIterator.hasNext()) {
				Country country = contryIterator.next();
				
				bFound = false;
				// For example, "United Kingdom" splits into "United" and "Kingdom", so the query
				// "kin" matches on the second word.
				sCountryParts = country.Name.split(" ");
				for (String sCountryPart : sCountryParts) {
					if (sCountryPart.toLowerCase().startsWith(sQuery.toLowerCase())) {
						countries.add(country);
						bFound = true;
						break;
					}
				}
				
				// The prefix is tested only when no name word matched, so a country is never added
				// twice.
				if (!bFound) { // check the country prefix
					if (country.Prefix.toLowerCase().startsWith(sQuery.toLowerCase())) {
						countries.add(country);
					}
				}
			}
		} else {
			countries.addAll(this.mCountryList);
		}
		
		try {
			// Any failure while building or setting the adapter is logged and swallowed, so typing
			// continues.
			setCountryAdapter(countries, true);
		} catch (Throwable t) {
			Log.e("EXCEPTION",t.toString());
		}
	}
	
	@Override
	protected Country defaultObject(String completionText) {
		// Free text that matches no country becomes a Country built from that text with 0 and
		// null.
		return new Country(completionText, 0, null);
	}
	
	private MobileVoipApplication getApplication() {
		// Throws ClassCastException unless the context is an Activity whose application is a
		// MobileVoipApplication.
		return ((MobileVoipApplication) ((Activity) this.getContext()).getApplication());
	}

	private void setCountryList() {
		CLock.getInstance().myLock();
		try {
			
			mCountryList = new ArrayList<Country>();
			
			mCountryList.addAll(getApplication().mConfigurationControl.GetCountryList());
			
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	private void setCountryAdapter(ArrayList<Country> countries, boolean notify) {
		CLock.getInstance().myLock();
		try {
			
			// While detached the adapter is left unchanged and the filtered list is dropped.
			if (this.getParent() != null) {
				if (countries != null) {
					this.mCountryAdapter = new CountryArrayAdapter(this.getContext(), R.layout.dropdown_item, countries);
					this.setAdapter(this.mCountryAdapter);
				} else {
					this.setAdapter(null);
				}
			}
			
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	public void notifyDataSetChanged() {
		CLock.getInstance().myLock();
		try {
			
			// Does nothing before the first text change creates an adapter.
			if (this.mCountryAdapter != null) {
				this.mCountryAdapter.notifyDataSetChanged();
			}
			
		} finally {
			CLock.getInstance().myUnlock();
		}
   	}

	
	
}
