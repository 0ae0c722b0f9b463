/*
 * Each method passes its arguments unchanged to the android.util.Log method of the same name and
 * returns that method's result, which for the logging calls is the number of bytes written.
 * Changing the logging backend means changing only these bodies.
 */
package solredor.MobileVoip.logging;

/**
 * Static facade over android.util.Log with the same method shapes. It holds no state and needs no
 * Context, so it can be used from the Application constructor on.
 */
public final class Log
{
	/**
	 * Private so that no instance can be made; every member is static.
	 */
	private Log()
	{
	}

	public static int v(String tag, String msg)
	{
		return android.util.Log.v(tag, msg);
	}

	public static int v(String tag, String msg, Throwable tr)
	{
		return android.util.Log.v(tag, msg, tr);
	}

	public static int d(String tag, String msg)
	{
		return android.util.Log.d(tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr)
	{
		return android.util.Log.d(tag, msg, tr);
	}

	public static int i(String tag, String msg)
	{
		return android.util.Log.i(tag, msg);
	}

	public static int i(String tag, String msg, Throwable tr)
	{
		return android.util.Log.i(tag, msg, tr);
	}

	public static int w(String tag, String msg)
	{
		return android.util.Log.w(tag, msg);
	}

	public static int w(String tag, String msg, Throwable tr)
	{
		return android.util.Log.w(tag, msg, tr);
	}

	/**
	 * Logs only the throwable's stack trace, with no message text.
	 */
	public static int w(String tag, Throwable tr)
	{
		return android.util.Log.w(tag, tr);
	}

	public static int e(String tag, String msg)
	{
		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr)
	{
		return android.util.Log.e(tag, msg, tr);
	}

	/**
	 * wtf reports a condition that should never happen, and depending on system settings the
	 * platform may end the process after logging it.
	 */
	public static int wtf(String tag, String msg)
	{
		return android.util.Log.wtf(tag, msg);
	}

	public static int wtf(String tag, Throwable tr)
	{
		return android.util.Log.wtf(tag, tr);
	}

	public static int wtf(String tag, String msg, Throwable tr)
	{
		return android.util.Log.wtf(tag, msg, tr);
	}

	/**
	 * Formats the stack trace as a string without logging it.
	 */
	public static String getStackTraceString(Throwable tr)
	{
		return android.util.Log.getStackTraceString(tr);
	}
}
