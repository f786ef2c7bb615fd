/*
 * Supplies conversation rows, one per Message, to a SwipeListView, showing the display name, a
 * relative time and the message text. Views are recycled through a holder kept in each row's tag.
 * Every bound row is handed to the SwipeListView's recycle method with its current position, so
 * the parent must be a SwipeListView or the cast fails. Delete taps report only the row position
 * to the OnDeleteListener given at construction.
 */
package com.soltalio.anonymoustexting.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.soltalio.anonymoustexting.Library.SwipeListView.SwipeListView;
import com.soltalio.anonymoustexting.R;

import org.ocpsoft.prettytime.PrettyTime;

import java.util.List;

public class ConversationAdapter extends BaseAdapter {
    private Context context;
    private List<Message> messages;
    private OnDeleteListener listener;

    public ConversationAdapter(
        Context context,
        List<Message> convos,
        OnDeleteListener listener
    ){
        this.context = context;
        this.messages = convos;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getConversationAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, the same index that OnDeleteListener receives.
        return position;
    }

    public Message getConversationAt(int position) {
        return this.messages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message convo = this.getConversationAt(position);
        DashboardViewHolder holder;

        if(convertView == null) {
            LayoutInflater inflater;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dashboard_item_normal, parent, false);

            //Create a new view holder
            holder = new DashboardViewHolder();
            holder.phoneText = convertView.findViewById(R.id.lblPhoneNo);
            holder.dateText = convertView.findViewById(R.id.lblDate);
            holder.messageText = convertView.findViewById(R.id.lblMsg);
            holder.messageText.setTag(position);
            holder.deleteButton = convertView.findViewById(R.id.btnDelete);
            holder.deleteButton.setTag(position);

            convertView.setTag(holder);
        }
        else {
            holder = (DashboardViewHolder) convertView.getTag();
        }

        ((SwipeListView) parent).recycle(convertView, position);

        // A new PrettyTime is built for each bound row and formats the creation date relative to
        // now. The label is therefore fixed when the row is bound and only changes when the row is
        // bound again.
        PrettyTime p = new PrettyTime();
        holder.phoneText.setText(convo.getDisplayName());
        // The date label is whatever p.format returns, followed by " >".
        holder.dateText.setText(p.format(convo.getCreatedAt()) + " >");
        holder.messageText.setText(convo.getText());
        //Recycled rows must point at their current position
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the tag at click time rather than captured, which is
                // why the tag is reset on every bind. With a null listener the tap does nothing.
                int position = (int) v.getTag();

                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });

        return convertView;
    }

    static class DashboardViewHolder {
        TextView phoneText;
        TextView dateText;
        TextView messageText;
        Button deleteButton;
    }

    /**
     * Callback for delete taps; index is the adapter position of the tapped row, which is also its
     * item id.
     */
    public interface OnDeleteListener {
        void onDelete(int index);
    }
}
