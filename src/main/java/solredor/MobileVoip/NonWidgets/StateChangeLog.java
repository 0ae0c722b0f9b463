/*
 * Copies the latest state changes from the shared StateView into a list held by this activity,
 * taking the CLock lock around the read.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Overview.StateView;

import android.app.ListActivity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;

public class StateChangeLog extends ListActivity {

	Handler mHandler = new Handler();
	private ArrayList<StateView.StateChange> changes;
	
	public ArrayList<StateView.StateChange> getStateChanges(int iAmount) {
		
		CLock.getInstance().myLock();
        try {
    		StateView.StateChange[] tmp = StateView.instance.GetStateChanges(iAmount);
    		// The ArrayList copies the array; finally still unlocks if a null array makes this
    		// throw.
    		changes = new ArrayList<> (Arrays.asList(tmp));
        	} 
        finally {
        	CLock.getInstance().myUnlock();
    		}
        
		return changes;
	}
	
	
}
