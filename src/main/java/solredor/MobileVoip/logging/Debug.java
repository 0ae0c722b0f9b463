/*
 * Tracing helpers that act only in debug builds. EnterFunction logs the calling method and indents
 * later trace lines, and ExitFunction removes that indent, so the two calls must be paired,
 * usually through try/finally.
 */
package solredor.MobileVoip.logging;

import solredor.MobileVoip.BuildConfig;

import java.util.Locale;

public class Debug {

	public static final boolean SIGNAL_MONITOR = false;
	public static final boolean CPU_MONITOR = false;

	/**
	 * Formats with Locale.US; if formatting fails, the exception message is traced instead.
	 */
	public static final void Trace(Object thiz, String text, Object... args) {
		if (BuildConfig.DEBUG) {
			try {
				Trace.getInstance().WriteLine(String.format(Locale.US, text, args));				
			} catch (Exception e) {
				Trace.getInstance().WriteLine(String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * The text itself is used as the format string, so a literal percent sign must be written as
	 * %%.
	 */
	public static final void Trace(String text) {
		if (BuildConfig.DEBUG) {
			try {
				Trace.getInstance().WriteLine(String.format(Locale.US, text));
			} catch (Exception e) {
				Trace.getInstance().WriteLine(String.valueOf(e.getMessage()));
			}
		}
	}

	public static final void EnterFunction() {
		if (BuildConfig.DEBUG) {
			// Frame 3 is read as the caller of EnterFunction; the indent is pushed even when the
			// stack is shorter.
			StackTraceElement[] Stack = Thread.currentThread().getStackTrace();
			if (Stack.length >= 4) {
				Debug.Trace(null, "%s.%s", Stack[3].getClassName(),
						Stack[3].getMethodName());
			} else {
				Debug.Trace(null, "===UNKNOWN CLASS/FUNCTION===");
			}
			Trace.getInstance().PushIndent(2);
		}
	}

	public static final void ExitFunction() {
		if (BuildConfig.DEBUG) {
			Trace.getInstance().PopIndent(2);
		}
	}

	public static final void FlushAll()
	{
	}

	public static final String GetZipFile()
	{
		String strZip = "";
		return strZip;
	}

};
