package shared.MobileVoip;

import android.content.Context;

/**
 * Used when contact enrichment is not permitted: every operation does nothing.
 */
public class DummyContactEnrichment extends ContactEnrichment
{
	@Override
	public void Start( Context context )
	{
	}

	@Override
	public void Update()
	{
	}

	@Override
	public void Cancel()
	{
	}

	@Override
	public void Block()
	{
	}

	@Override
	public void Unblock()
	{
	}
}
