/*
 * Callback interface that receives the results of Notibox message storage operations: fetched
 * lists, update and insert outcomes, deleted-row counts and unread counts.
 */
package shared.Data;

import GarleLin.Notibox.NotiboxMessage;

import java.util.ArrayList;

public interface INotiboxStorage {

    void INotiboxStorageFetchPushMessagesResult(ArrayList<NotiboxMessage> result);
    void INotiboxStorageUpdatePushMessageResult(boolean success);
    void INotiboxStorageInsertPushMessageResult(NotiboxMessage entry, boolean success);
    void INotiboxStorageDeletePushMessageResult(int numberOfRemovedRows);
    void INotiboxStorageNrOfUnreadPushMessagesResult(int count);
}
