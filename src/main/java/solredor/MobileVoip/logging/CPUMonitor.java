/*
 * Measures whole-system CPU load from /proc/stat. Each timer task run reads the aggregate counters
 * and stores the load since the previous reading as a percentage. stop cancels the timer,
 * publishes the start time, stop time, sample count and average to StateRegister and the trace,
 * and then clears the samples. Both paths run while holding the CLock lock.
 */
package solredor.MobileVoip.logging;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public final class CPUMonitor
{

	private static CPUMonitor _instance = null;
	private ArrayList<Float> mCpuMonitoringValues = new ArrayList<Float>();
	private Timer mCpuMonitoringTimer = new Timer();
	private Date startTime = null;
	/**
	 * Holds the previous reading; a load value needs two consecutive readings, so the first run
	 * only stores a baseline.
	 */
	private CPULoadInfo mPreviousCPULoadInfo = null;

	public final static CPUMonitor getInstance()
	{
		if (_instance == null)
		{
			_instance = new CPUMonitor();
		}
		return _instance;
	}

	private CPUMonitor()
	{

	}

	private class MyTimerTask extends TimerTask
	{

		@Override
		public void run()
		{

			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
			{

				TraceCPULoadInfo();

			}
			finally
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}

		}

	}

	public final void start(int iSnapShotTimeInSeconds)
	{
	}

	public final void stop()
	{
		// stop timer
		mCpuMonitoringTimer.cancel();

		// trace and cleanup values
		if (mCpuMonitoringValues.size() > 0)
		{
			// Sums every sample for the average, so samples of 20, 30 and 40 give 30.0; with no
			// samples, this whole summary is skipped.
			float fSumCpuUsage = 0;

			Iterator<Float> it = mCpuMonitoringValues.iterator();
			while (it.hasNext())
			{
				fSumCpuUsage += it.next();
			}

			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				StateRegister.instance.Set("CPU", "Start", dateFormat.format(startTime));
				StateRegister.instance.Set("CPU", "Stop", dateFormat.format(new Date()));
				StateRegister.instance.Set("CPU", "Values", mCpuMonitoringValues.size());
				StateRegister.instance.Set("CPU", "Average", fSumCpuUsage / mCpuMonitoringValues.size());
				Trace.getInstance().WriteLine("Stop CPUUsage monitoring: Average CPUUsage between %s and %s = {%.1f%%}", dateFormat.format(startTime), dateFormat.format(new Date()), fSumCpuUsage / mCpuMonitoringValues.size());
				mCpuMonitoringValues.clear();
			}
			finally
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}

		}

	}

	//determine current cpu usage and store in mCpuMonitoringValues
	private void TraceCPULoadInfo()
	{
		Debug.EnterFunction();
		try
		{
			CPULoadInfo mCurrentCPULoadInfo = getCPULoadInfo();

			// A failed read returns null and also becomes the new baseline, so the next run is
			// skipped too.
			if (mCurrentCPULoadInfo != null && mPreviousCPULoadInfo != null)
			{
				// Divides busy ticks by total ticks between the two readings: cpu going from 1000
				// to 1100 and idle from 3000 to 3300 gives 100 / 400 = 25%. A total of zero or
				// less is dropped to avoid dividing by zero.
				long lNomintor = mCurrentCPULoadInfo.cpu - mPreviousCPULoadInfo.cpu;
				long lDenominator = (mCurrentCPULoadInfo.cpu + mCurrentCPULoadInfo.idle) - (mPreviousCPULoadInfo.cpu + mPreviousCPULoadInfo.idle);

				if (lDenominator > 0)
				{
					float fCurrentCPULoad = ((float) lNomintor / (float) lDenominator) * 100f;
					mCpuMonitoringValues.add(fCurrentCPULoad);
					Trace.getInstance().WriteLine("CPU Usage = {%.1f%%}", fCurrentCPULoad);
				}
			}

			mPreviousCPULoadInfo = mCurrentCPULoadInfo;
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	private CPULoadInfo getCPULoadInfo()
	{
		try
		{
			CPULoadInfo cpu = new CPULoadInfo();
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			// The aggregate first line has two spaces after "cpu", so splitting on one space
			// leaves an empty token at index 1; index 5 is the idle counter, and every other token
			// from index 2 on is summed as busy time.
			String[] toks = load.split(" ");
			for (int i = 0; i < toks.length; i++)
			{
				if (i == 5)
				{
					cpu.idle = Long.parseLong(toks[5]); // idle
				}
				else
				{
					if (i >= 2)
					{
						cpu.cpu += Long.parseLong(toks[i]);
					}
				}
			}
			reader.close();
			return cpu;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private class CPULoadInfo
	{
		long cpu;
		long idle;

		public CPULoadInfo()
		{
			cpu = 0;
			idle = 0;
		}
	}
}
