/*
 * Callback interface through which SMS storage operations report their results with the caller's
 * tag: insert success and new id, fetched message lists, deleted count, and update success.
 */
package shared.MobileVoip;

import solredor.MobileVoip.controls.SmsStorage;

import java.util.ArrayList;

public interface ISmsStorage {
    void ISmsStorageInsertSmsResult(Object tag, boolean result, long id);
    void ISmsStorageFetchSmsResult(Object tag, ArrayList<SmsStorage.Sms> smsList);
    void ISmsStorageFetchBnrSmsResult(Object tag, ArrayList<SmsStorage.Sms> smsList);
    void ISmsStorageDeleteSmsResult(Object tag, int count);
    void ISmsStorageUpdateSmsResult(Object tag, boolean result);
}
