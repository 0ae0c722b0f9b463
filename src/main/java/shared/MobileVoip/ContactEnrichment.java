/*
 * Defines the contact-enrichment lifecycle and chooses its implementation: create returns
 * AppContactEnrichment when PermissionControl allows contact_enrichment on Eclair or later,
 * otherwise DummyContactEnrichment.
 */
package shared.MobileVoip;

import android.content.Context;
import android.os.Build;

import solredor.MobileVoip.controls.PermissionControl;

public abstract class ContactEnrichment
{
	public abstract void Start( Context context );
	public abstract void Update();
	public abstract void Cancel();
	public abstract void Block();
	public abstract void Unblock();


	public static ContactEnrichment create( Context contxt )
	{
		ContactEnrichment result = null;

		// contxt must be the MobileApplication, or this cast throws ClassCastException.
		if ( ((MobileApplication)contxt).mPermissionControl.isAllowed( PermissionControl.Permission
				.contact_enrichment ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR )
		{
			result = new AppContactEnrichment();
		}
		else
		{
				result = new DummyContactEnrichment();
		}

		return result;
	}
}
