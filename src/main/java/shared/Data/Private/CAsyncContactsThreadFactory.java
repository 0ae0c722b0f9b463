/*
 * Builds a CAsyncContactsThread as a plain Runnable for the caller to execute, and wraps any
 * exception from its construction in an IllegalStateException.
 */
package shared.Data.Private;

import android.content.Context;

import shared.Data.IAsyncContacts;

public class CAsyncContactsThreadFactory {
    public static Runnable CreateAsyncContactsThread(IAsyncContacts itfAsyncContacts, Context cContext) {
        CAsyncContactsThread cResult = null;
        try {
            cResult = new CAsyncContactsThread(itfAsyncContacts, cContext);
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cResult;
    }
}
