package com.soltalio.anonymoustexting.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.soltalio.anonymoustexting.R;
import com.soltalio.anonymoustexting.models.CreditItem;

import java.util.List;

/**
 * Adapter for credit actions. Each row shows a title and an action button whose state follows its
 * CreditItem.
 */
public class CreditListAdapter extends BaseAdapter {
    private Context context;
    private List<CreditItem> items;

    public CreditListAdapter(
        Context context,
        List<CreditItem> items
    ) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getCreditAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public CreditItem getCreditAt(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CreditItem credit = this.getCreditAt(position);
        CreditViewHolder holder;

        if(convertView == null) {
            LayoutInflater inflater;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.more_credit_list_item, parent, false);

            //Create a new view holder
            holder = new CreditViewHolder();
            holder.titleText = convertView.findViewById(R.id.lblMoreTitle);
            holder.actionButton = convertView.findViewById(R.id.btnMoreAction);
            holder.actionTextColors = holder.actionButton.getTextColors();

            convertView.setTag(holder);
        }
        else {
            holder = (CreditViewHolder) convertView.getTag();
        }

        // The title is set on every call because recycled rows keep the previous item's text.
        holder.titleText.setText(credit.getTitle());

        //Mark as completed and disable the button if this credit action is completed
        if(credit.isCompleted()) {
            // Completed items get a fixed label, opaque green text and a disabled button, with no
            // click listener attached.
            holder.actionButton.setText("COMPLETED!");
            holder.actionButton.setTextColor(Color.GREEN);
            holder.actionButton.setEnabled(false);
        }
        else {
            // For open items, the enabled flag, label and click handler all come from the
            // CreditItem, and the text gets the button's own colours back.
            holder.actionButton.setEnabled(credit.isActionEnabled());
            holder.actionButton.setTextColor(holder.actionTextColors);
            holder.actionButton.setText(credit.getActionText());
            holder.actionButton.setOnClickListener(credit.getActionListener());
        }

        return convertView;
    }

    static class CreditViewHolder {
        TextView titleText;
        Button actionButton;
        ColorStateList actionTextColors;
    }
}
