package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.NotiboxAdapter;
import solredor.MobileVoip.controls.AppCommunicationControl;
import solredor.MobileVoip.controls.PhoneDataControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * The notification inbox: the stored push messages, one expandable row each. Opening a row marks
 * its message as opened. The list is loaded from the push-message storage on every resume and
 * redrawn when the storage reports that it has loaded. A long press offers to remove a message.
 */
public class NotiboxFragment extends BaseFragment {

    private ExpandableListView mListView = null;
    private TextView mEmptyText = null;
    private NotiboxAdapter mAdapter = null;

    public NotiboxFragment() {
        mTitle = "Notifications";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_notibox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("NOTIBOXFRAGMENT", "[" + getClass().getName() + "] onCreateView()");

        View rootView = inflater.inflate(getLayoutIds(), container, false);

        mListView = rootView.findViewById(R.id.ListViewNotibox);
        mEmptyText = rootView.findViewById(R.id.empty_notification_list);

        // Starts with the messages cached by the last load; onResume asks for a fresh one. The
        // adapter gets a copy: the storage clears its list from its own thread when it loads.
        mAdapter = new NotiboxAdapter(getApp(), R.layout.listview_row_notibox_item, new ArrayList<NotiboxMessage>(getApp().mPhoneDataControl.getAllCachedPushMessages()));
        mAdapter.setInflater(inflater);
        mListView.setAdapter(mAdapter);

        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Only one message is open at a time.
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        mListView.collapseGroup(i);
                    }
                }

                NotiboxMessage message = mAdapter.dataSet.get(groupPosition);
                IUserAccount.OutboxStatus status = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);
                if (status == IUserAccount.OutboxStatus.New || status == IUserAccount.OutboxStatus.Unread) {
                    getApp().mPhoneDataControl.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);
                    message.m_OutboxStatus = IUserAccount.OutboxStatus.Opened.getId();
                    // Recount for the unread badge
                    getApp().mPhoneDataControl.getNrOfUnreadPushMessages(true);
                }
            }
        });

        // Long-pressing a message offers to remove it; the storage answers with
        // BROADCASTID_PUSH_MESSAGE_REMOVED.
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                long packed = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    return;
                }
                final NotiboxMessage message = mAdapter.dataSet.get(ExpandableListView.getPackedPositionGroup(packed));
                menu.add(Menu.NONE, 1, 1, R.string.context_menu_remove_message).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        getApp().mPhoneDataControl.deletePushMessage(message);
                        return true;
                    }
                });
            }
        });

        updateEmptyText();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The storage answers with BROADCASTID_PUSH_MESSAGES_LOADED.
        getApp().mPhoneDataControl.requestPushMessages();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        super.registerBroadcastReceivers(broadcastSubscription);

        broadcastSubscription.Add(PhoneDataControl.BROADCASTID_PUSH_MESSAGES_LOADED, new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                reloadMessages();
            }
        });

        // A message was removed: the list and the unread count are read again from the storage.
        broadcastSubscription.Add(PhoneDataControl.BROADCASTID_PUSH_MESSAGE_REMOVED, new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                getApp().mPhoneDataControl.requestPushMessages();
                getApp().mPhoneDataControl.getNrOfUnreadPushMessages(true);
            }
        });

        // A push message arrived while this page shows: it is read again from the storage.
        broadcastSubscription.Add(AppCommunicationControl.BROADCAST_PUSH_HIDE_EMPTY_LIST, new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                if (intent.getBooleanExtra("Hide", false) && mEmptyText != null) {
                    mEmptyText.setVisibility(View.GONE);
                }
                getApp().mPhoneDataControl.requestPushMessages();
            }
        });
    }

    @Override
    public void refreshPage(boolean bVisible) {
        if (bVisible && getApp() != null) {
            getApp().mPhoneDataControl.requestPushMessages();
        }
        super.refreshPage(bVisible);
    }

    /**
     * The storage replaces its cached list on every load, so the adapter takes a copy of the new
     * one.
     */
    private void reloadMessages() {
        if (mAdapter == null) {
            return;
        }
        ArrayList<NotiboxMessage> messages = new ArrayList<NotiboxMessage>(getApp().mPhoneDataControl.getAllCachedPushMessages());
        Log.d("NOTIBOXFRAGMENT", "[" + getClass().getName() + "] reloadMessages() -> " + messages.size() + " messages");
        mAdapter.dataSet = messages;
        mAdapter.notifyDataSetChanged();
        updateEmptyText();
    }

    private void updateEmptyText() {
        if (mEmptyText != null) {
            mEmptyText.setVisibility(mAdapter.getGroupCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
