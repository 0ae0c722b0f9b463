/*
 * Turns a proximity sensor event into a hide, show or ignore decision. A sensor whose maximum
 * range is about 1 is read as two-state; any other is compared with a midpoint tracked in static
 * fields shared by every call.
 */
package shared.MobileVoip;

import android.hardware.SensorEvent;

import solredor.MobileVoip.media.DeviceSpecific;

public class ProximityHandling
{
	public enum EHideResult
	{
		Ignore,
		Hide,
		Show
	}

	/**
	 * These start inverted so that the first reading sets both bounds.
	 */
	static float	_fMinSeen	= Float.POSITIVE_INFINITY;
	static float	_fMaxSeen	= 0.0f;

	public static EHideResult HideMe(SensorEvent sEv)
	{
		// A reading above 100 times the range is dropped, e.g. range 5 gives a cap of 500; a
		// negative or oversized cap becomes 10000.
		float fHundretPercent = sEv.sensor.getMaximumRange() * 100;

		if ( fHundretPercent < 0.0f || fHundretPercent > 10000 )
			fHundretPercent = 10000;

		if ( sEv.values[0] > fHundretPercent )
			return EHideResult.Ignore;

		if ( sEv.sensor.getMaximumRange() <= 1.01 && sEv.sensor.getMaximumRange() >= 0.99 )
		{
			if ( DeviceSpecific.Instance().invertProximitySensorValues(sEv) )
			{
				if ( sEv.values[0] >= 0.99 )
					return EHideResult.Hide;
				else
					return EHideResult.Show;
			}
			else
			{
				if ( sEv.values[0] >= 0.99 )
					return EHideResult.Show;
				else
					return EHideResult.Hide;
			}
		}
		else
		{
			// Otherwise show when the reading reaches the midpoint of the range seen so far across all
			// calls, e.g. min 0, max 8 gives 4.
			if ( sEv.values[0] > _fMaxSeen )
				_fMaxSeen = sEv.values[0];

			if ( sEv.values[0] < _fMinSeen )
				_fMinSeen = sEv.values[0];

			if (sEv.values[0] >= (_fMinSeen + (_fMaxSeen - _fMinSeen) / 2))
				return EHideResult.Show;
			else
				return EHideResult.Hide;
		}
	}
}
