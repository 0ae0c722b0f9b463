/*
 * Binds notification-box messages to an expandable list, one group per message with exactly one
 * detail child. Each message's content is a JSON string parsed again on every bind; a missing or
 * malformed string yields an empty object, so the row still binds with blank texts. Group rows
 * show title, short text and a relative time, styled by outbox status and expansion. Child rows
 * show the full text, a formatted date and an optional action button. Pressing that button marks
 * the message Opened through the application's phone data control and broadcasts an intent
 * carrying the message's URL and view type.
 */
package solredor.MobileVoip.adapters;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.R;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.logging.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

public class NotiboxAdapter extends BaseExpandableListAdapter {

    /**
     * Group position is the index into this list; it is the caller's list object, not a copy.
     */
    public ArrayList<NotiboxMessage> dataSet;
    /**
     * Must be set through setInflater before the list draws, because both view methods inflate
     * with it when no recycled view is given.
     */
    public LayoutInflater minflater;
    /**
     * Supplies colors and drawables, sends the action broadcast and gives access to
     * mPhoneDataControl.
     */
    MobileApplication mApplication;

    public NotiboxAdapter(MobileApplication application, int textViewResourceId, ArrayList<NotiboxMessage> items) {
        dataSet = items;
        mApplication = application;
    }

    public void setInflater(LayoutInflater mInflater) {
        this.minflater = mInflater;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has exactly one child, so the child is the group's own message whatever
        // childPosition is.
        return dataSet.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        NotiboxMessage message = dataSet.get(groupPosition);
        JSONObject jsonContent = null;

        if (convertView == null)
            convertView = minflater.inflate(R.layout.listview_row_notibox_item_detail, null);

        // If the content does not parse, the row is bound from an empty object, so a recycled
        // row does not keep the previous message.
        try {
            // convert the JSON string into an object
            jsonContent = new JSONObject(message.m_MessageContent);
            Log.d("My App", "[NotiboxAdapter::getChildView] > group: " + groupPosition + ", child: " + childPosition + ", content: " + jsonContent.toString().replace("%", "%%"));
        } catch (Throwable tx) {
            Log.e("My App", "Could not parse malformed JSON: \"" + message.m_MessageContent + "\"");
            jsonContent = new JSONObject();
        }

        // The tag lets code holding only the row view get back the message it shows.
        convertView.setTag(message);

        final TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        final TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
        final TextView tvContent = (TextView) convertView.findViewById(R.id.tvContent);
        final TextView tvRowIndex = (TextView) convertView.findViewById(R.id.tvRowIndex);
        final TextView tvViewtype = (TextView) convertView.findViewById(R.id.tvViewtype);
        final TextView tvUrl = (TextView) convertView.findViewById(R.id.tvUrl);
        final Button btAction = (Button) convertView.findViewById(R.id.btAction);
        final TextView view = (TextView) convertView.findViewById(R.id.empty_notification_list);
        final TextView tvStatusId = (TextView) convertView.findViewById(R.id.tvStatusId);

        long i64MessageStatusCreated = message.m_MessageStatusCreatedTimestamp;
        long m_OuboxModifiedTimeStamp = message.m_OuboxModifiedTimeStamp;


        try {

            String sViewType = jsonContent.optString("viewtype");
            String sTitle = jsonContent.optString("title");
            // A missing "content" key gives an empty string, so the rest of the row is still
            // bound for this message.
            String sContent = jsonContent.has("content") ? jsonContent.getString("content") : "";
            String sUrl = jsonContent.optString("url");
            String sButtonText = jsonContent.optString("buttontext");
            // optString returns an empty string for a missing key, so a message without "title"
            // falls back to "subject".
            if (sTitle == null || sTitle.isEmpty()) sTitle = jsonContent.optString("subject");

            tvViewtype.setText(sViewType);
            tvTitle.setText(sTitle);
            // The child shows an absolute date while the group row shows a relative time for the
            // same timestamp.
            tvTime.setText(Epoch2DateString(i64MessageStatusCreated));
            tvContent.setText(sContent);
            tvUrl.setText(sUrl);

            // Stores the group position as text so the click listener can read the row's index
            // back; Locale.US keeps plain digits that Integer.parseInt accepts.
            tvRowIndex.setText(String.format(Locale.US, "%d", groupPosition));

            // Only debug builds reveal the message status id; other builds leave tvStatusId as the
            // layout defines it.
            if (BuildConfig.DEBUG == true) {
                tvStatusId.setText(String.format(Locale.US, "id: %d", message.m_MessageSatusID));
                tvStatusId.setVisibility(View.VISIBLE);
            }

            // set button text and visibility
            if (btAction != null) {

                btAction.setBackground(ContextCompat.getDrawable(mApplication, R.drawable.custom_btn));

                // The button shows only for a numeric view type above zero that differs from the
                // Notibox type, e.g. "3" shows it unless Notibox is 3, while "" or "0" hides it.
                if (sViewType != null && !sViewType.isEmpty() && Integer.parseInt(sViewType) > 0 && Integer.parseInt(sViewType) != PushNotificationViewType.Notibox.getNumericType()) {
                    btAction.setVisibility(View.VISIBLE);
                    btAction.setText(sButtonText);
                } else {
                    btAction.setVisibility(View.INVISIBLE);
                }

                // add handler to open the action view
                btAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        String sViewType = tvViewtype.getText().toString();
                        int i32Index = Integer.parseInt(tvRowIndex.getText().toString());

                        if (dataSet.size() > 0) {

                            NotiboxMessage message = dataSet.get(i32Index);
                            Log.d("NOTIBOXADAPTER", "[" + this.getClass().getName() + "] > onClick() -> row index: " + i32Index + ", messageStatusId: " + message.m_MessageSatusID);

                            // change outbox to open
                            mApplication.mPhoneDataControl.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);

                            // open action view
                            if (sViewType != null && !sViewType.isEmpty()) openAction(sViewType, tvUrl.getText().toString());
                        }
                    }
                });

                // Only these two application types set the child row's background here; for other
                // types the row keeps whatever background it had.
                if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.PushContentBackgroundColor));
                } else if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.MobiCalls) {
                    convertView.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.PushContentBackgroundColor));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Sends a broadcast with a fixed action string; the view type and URL travel as the string
     * extras "ViewType" and "Url".
     */
    private void openAction(String sViewType, String sUrl) {
        Log.d("NOTIBOXADAPTER", "[" + this.getClass().getName() + "] > openAction() -> viewtype: " + sViewType + ", url: " + sUrl);
        Intent iIntent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
        iIntent.putExtra("Url", sUrl);
        iIntent.putExtra("ViewType", sViewType);
        mApplication.sendBroadcast(iIntent);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every message has exactly one detail child.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataSet.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids equal positions; hasStableIds returns false, so the list does not rely on them
        // across data changes.
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return dataSet.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        NotiboxMessage message;
        JSONObject jsonContent = null;

        if (convertView == null)
            convertView = minflater.inflate(R.layout.listview_row_notibox_item, null);

        // With no messages the freshly inflated or recycled view is returned without binding.
        if (dataSet.size() == 0) return convertView;

        message = dataSet.get(groupPosition);

        try {
            // convert the JSON string into an object
            jsonContent = new JSONObject(message.m_MessageContent);
        } catch (Throwable tx) {
            Log.d("NOTIBOXADAPTER", "Could not parse malformed JSON: \"" + message.m_MessageContent + "\"");
            jsonContent = new JSONObject();
        }

        convertView.setTag(message);

        TextView tvTitle = (TextView) convertView.findViewById(R.id.push_message_title);
        TextView tvShortMessage = (TextView) convertView.findViewById(R.id.push_message_short);
        TextView tvTime = (TextView) convertView.findViewById(R.id.push_time);
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.notification_icon);
        ImageView ivLogo = (ImageView) convertView.findViewById(R.id.push_message_logo);

        // The outbox status stored on the message picks the color scheme in the switch below.
        IUserAccount.OutboxStatus status = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);

        try {

            jsonContent.optString("viewtype");
            String sTitle = jsonContent.optString("title");
            String sContent = jsonContent.has("content") ? jsonContent.getString("content") : "";
            if (sTitle == null || sTitle.isEmpty()) sTitle = jsonContent.optString("subject");

            tvTitle.setText(sTitle);
            tvShortMessage.setText(sContent);
            // Relative time such as "5m ago", computed against the current clock each time the row
            // is bound.
            tvTime.setText(getTimeAgo(message.m_MessageStatusCreatedTimestamp));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // define the colors of the messages dependent on the status
        switch (status) {
            // New and Unread show the icon and a blue logo background; any other status, Opened
            // included, uses the grey scheme with muted text colors.
            case New:
            case Unread:
                ivIcon.setVisibility(View.VISIBLE);
                ivLogo.setBackground(ContextCompat.getDrawable(mApplication, R.drawable.rounded_image_bg_blue));
                tvTitle.setTextColor(ContextCompat.getColor(mApplication, R.color.ContentText));
                break;
            case Opened:
            default:
                ivIcon.setVisibility(View.INVISIBLE);
                ivLogo.setBackground(ContextCompat.getDrawable(mApplication, R.drawable.rounded_image_bg_grey));
                tvTitle.setTextColor(ContextCompat.getColor(mApplication, R.color.ContentSubText));
                tvShortMessage.setTextColor(ContextCompat.getColor(mApplication, R.color.ContentSubText));
                tvTime.setTextColor(ContextCompat.getColor(mApplication, R.color.ContentSubText));
                break;
        }

        // highlight the row if the group is expanded
        if (isExpanded) {
            // Expanded styling overrides the status styling, so an expanded unread message looks
            // like an opened one.
            convertView.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.ListRowSelected));
            ivIcon.setVisibility(View.INVISIBLE);
            ivLogo.setBackground(ContextCompat.getDrawable(mApplication, R.drawable.rounded_image_bg_grey));
            tvTitle.setTextColor(ContextCompat.getColor(mApplication, R.color.ContentSubText));
            tvShortMessage.setTextColor(ContextCompat.getColor(mApplication, R.color.ContentSubText));
            tvTime.setTextColor(ContextCompat.getColor(mApplication, R.color.ContentSubText));
        } else {
            // A collapsed row keeps the selected color when the message is flagged selected or the
            // view itself is selected.
            if (message.m_bSelected || convertView.isSelected())
                convertView.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.ListRowSelected));
            else
                convertView.setBackgroundColor(ContextCompat.getColor(mApplication, R.color.ListRowBackground));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return false;
    }

    /**
     * Builds a short relative label from a timestamp in seconds or milliseconds, compared with the
     * current time.
     */
    private String getTimeAgo(long time) {
        int SECOND_MILLIS = 1000;
        int MINUTE_MILLIS = 60 * SECOND_MILLIS;
        int HOUR_MILLIS = 60 * MINUTE_MILLIS;
        int DAY_MILLIS = 24 * HOUR_MILLIS;

        // The same seconds-or-milliseconds threshold as Epoch2DateString, e.g. a ten-digit seconds
        // value is scaled by 1000.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // A timestamp in the future, or zero and below, gives an empty label.
        if (time > now || time <= 0) {
            return "";
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 60 * MINUTE_MILLIS) {
            // Whole units are truncated by integer division, e.g. a difference of 5,400,000 ms is
            // at least an hour, so 5,400,000 / 3,600,000 gives "1h ago".
            return diff / MINUTE_MILLIS + "m ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + "h ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            // Differences from 24 up to 48 hours read "yesterday", e.g. 30 hours.
            return "yesterday";
        } else {
            // From 48 hours on, whole days are counted, e.g. 72 hours gives "3d ago".
            return diff / DAY_MILLIS + "d ago";
        }
    }

    /**
     * Date(long) expects milliseconds since the epoch, so a value below 10^12 is taken as
     * seconds and converted. The output uses the default time zone and has no year.
     */
    private String Epoch2DateString(long iEpochSeconds) {
        long lMillis = iEpochSeconds < 1000000000000L ? iEpochSeconds * 1000 : iEpochSeconds;
        Date updatedate = new Date(lMillis);
        // Day/month and 24-hour time, using the default locale as well as the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm");
        String sDate = format.format(updatedate);
        Log.d("NOTIBOXADAPTER", "Epoch seconds: " + iEpochSeconds + ", formated: " + sDate);

        return sDate;
    }
}
