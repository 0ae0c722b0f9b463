/*
 * Shows a read-only snapshot of state groups as a list, each group drawn as a heading over a
 * key/value table. When the view is created, it writes four phone values into the state register
 * under the "Phone" group, then reads the groups from the state view and binds them to the list.
 * The refresh button repeats only that read. The writes and the read each run while holding the
 * shared CLock, and the adapter works from the array captured at that moment. The host activity
 * must implement both listener interfaces; they are stored on attach and cleared on detach.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

public class OverviewDetailFragment extends BaseDetailFragment 
{

	private ListView groupListView = null;
	private Button buttonRefresh = null;
	private Button buttonChanges = null;
	
	/**
	 * Sets the tab and body type this detail belongs to; both fields are inherited, since this
	 * class does not declare them.
	 */
	public OverviewDetailFragment()
	{
		m_eTabFragmentType = TabFragmentType.Settings;
		m_eBodyFragmentType = BodyFragmentType.Overview;
	}
	
	/**
	 * Static, so a caller can learn the layout without an instance; onCreateView inflates from the
	 * same id.
	 */
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_overview;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{

		Log.d("VIEW", "Creating DetailOverview Fragment");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(getLayoutIds(), container, false);
		
		groupListView = (ListView)view.findViewById(R.id.ListViewOverviewGroups);
		buttonRefresh = (Button)view.findViewById(R.id.ButtonOverviewRefresh);
		buttonChanges = (Button)view.findViewById(R.id.ButtonOverviewChanges);
		
		// Rebuilds the adapter from a fresh snapshot but does not rewrite the Phone values, so
		// only state changed elsewhere shows up as new.
		buttonRefresh.setOnClickListener(new Button.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		    	 fillListView();
		     }
		});
		
		buttonChanges.setOnClickListener(new Button.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		    	 try
		    	 {
		    		 // The ListType argument selects the state-changes list in the event-list
		    		 // fragment being opened. Catching Throwable keeps any failure in the listener
		    		 // call inside the click handler; it is logged instead.
		    		 Bundle args = new Bundle();
		    		 args.putInt("ListType", EventListType.StateChanges.m_iValue);
		    		 m_onItemSelectedListener.onDisplayDetailFragment(args, OverviewDetailFragment.this, new EventListDetailFragment(), DebugSettingsDetailFragment.class, false);
		    	 }
		    	 catch (Throwable t)
		    	 {
		    		 Log.e("MobileVoip","",t);
		    	 }
		     }
		});
		
		try
		{
			// The four Phone values are written while the lock is held, and the unlock in finally
			// runs even if a getter throws. A failure is only logged with Log.wtf, so the list is
			// still filled afterwards.
			CLock.getInstance().myLock();

			StateRegister.instance.Set("Phone", "CountryCode", getApp().mPhoneDataControl.getMobileCountryCode());
			StateRegister.instance.Set("Phone", "CountryCodeOperator", getApp().mPhoneDataControl.getMobileCountryCodeOperator());
			StateRegister.instance.Set("Phone", "OperatorCode", getApp().mPhoneDataControl.getMobileOperatorCode());
			StateRegister.instance.Set("Phone", "IsoCountry", getApp().mPhoneDataControl.getPhoneIsoCountry());
		}
		catch (Throwable t)
		{
			Log.wtf("mv", t);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		// Called after the unlock; fillListView takes and releases the lock on its own.
		fillListView();
		
		return view;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Marks this detail as shown to the host; onDestroy sends the matching false.
		m_onDetailChangeListener.onDetailChanged(true, this);
	}
	
	@Override
	public void onDestroy()
	{
		// Sent before super.onDestroy while the listener is still set; it is only cleared later,
		// in onDetach.
		m_onDetailChangeListener.onDetailChanged(false, this);
		
		super.onDestroy();
	}
	
	private void fillListView()
	{
    	// Only the GetGroups call runs under the lock; the adapter is built outside it from the
    	// returned array.
    	CLock.getInstance().myLock();

		StateView.Group[] groups = null;
    	try
    	{
    		groups = StateView.instance.GetGroups();
    	}
    	finally
    	{
    		CLock.getInstance().myUnlock();
    	}
        // A new adapter on each call replaces the old one, so the list shows the latest snapshot.
        GroupListAdapter adapter = new GroupListAdapter(getActivity(),groups);
        groupListView.setAdapter(adapter);
	}
	
	/**
	 * Adapter over a fixed array of groups. Position serves as both array index and item id, and
	 * getCount reads the array's length, so the array must not be null.
	 */
	public class GroupListAdapter extends BaseAdapter
	{
	    private StateView.Group[] mGroups=null;;
	    private Context mContext = null;

	    
	    public GroupListAdapter(Context context, StateView.Group[] groups)
	    {
	    	mContext = context;
	    	mGroups = groups;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View v = convertView;

	        // A row is inflated only when the list offers no recycled view; a recycled row still
	        // carries the previous group's table rows.
	        if (v == null) 
	        {
	            
	            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.listview_row_overview_group_item, parent, false);
	            
	        }


            	StateView.Group g = mGroups[position];
            
            	TextView groupName = (TextView)v.findViewById(R.id.textViewOverviewGroupRowGroupName);
            	groupName.setText(g.name);

            	TableLayout table = (TableLayout)v.findViewById(R.id.tableOverviewGroupRow);
            	// Clearing first matters for recycled rows: without it, the previous group's pairs
            	// would stay above the new ones.
            	table.removeAllViews();
            	for (StateView.KeyValue kv : g.keyValues)           	
            	{
            		// Each pair becomes three cells: the key with a colon, a single-space spacer
            		// and the value. For example, key "IsoCountry" with value "de" shows as
            		// "IsoCountry:", " ", "de".
            		TableRow row = new TableRow(mContext);
            		
            		TextView viewKey = new TextView(mContext);
            		viewKey.setText(kv.key+":");
            		TextView viewSpc = new TextView(mContext);
            		viewSpc.setText(" ");
            		TextView viewValue = new TextView(mContext);
            		viewValue.setText(kv.value);
            		
            		row.addView(viewKey);
            		row.addView(viewSpc);
            		row.addView(viewValue);
            		
            		table.addView(row, new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.WRAP_CONTENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT));            		
            	}
	        
	        return v;
	    }

	    @Override
	    public int getCount() 
	    {
	        return mGroups.length;
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	        return mGroups[position];
	    }

	    @Override
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	    


	};
	   

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		
		// Both listener interfaces are required; a host lacking either fails at attach time with a
		// ClassCastException.
		if (activity instanceof BaseFragment.OnDetailChangeListener)
		{
			m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener)activity;
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
		}
		
		if (activity instanceof BaseFragment.OnDisplayDetailFragmentListener)
		{
			m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener)activity;
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the fragment keeps no reference to the detached activity; a click or
		// lifecycle callback after this would dereference null.
		m_onItemSelectedListener = null;
		m_onDetailChangeListener = null;
	}
	
}
