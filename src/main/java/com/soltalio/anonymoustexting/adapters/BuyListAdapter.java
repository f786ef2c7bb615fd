/*
 * Feeds a ListView with one row per Product, showing its description and cost. Rows are recycled
 * through a holder kept in each view's tag, so the layout is inflated and its children looked up
 * only when the list has no spare row to reuse. The adapter keeps the caller's list itself rather
 * than a copy, so edits to that list show up when the ListView next asks for rows.
 */
package com.soltalio.anonymoustexting.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltalio.anonymoustexting.R;

import java.util.List;

public class BuyListAdapter extends BaseAdapter {
    private Context context;
    private List<Product> items;

    public BuyListAdapter(
        Context context,
        List<Product> items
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
        return this.getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id shifts whenever the list is reordered or an
        // earlier item is removed.
        return position;
    }

    public Product getItemAt(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Product product = this.getItemAt(position);
        BuyViewHolder holder;

        // A null convertView means there is no recycled row. Otherwise the holder saved in the
        // view's tag avoids repeating the findViewById lookups.
        if(convertView == null) {
            LayoutInflater inflater;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.buy_list_item, parent, false);

            //Create a new view holder
            holder = new BuyViewHolder();
            holder.descriptionView = convertView.findViewById(R.id.lblItemDesc);
            holder.costView = convertView.findViewById(R.id.lblCost);
            holder.buyView = convertView.findViewById(R.id.lblBuy);

            convertView.setTag(holder);
        }
        else {
            holder = (BuyViewHolder) convertView.getTag();
        }

        holder.descriptionView.setText(product.getDescription());
        holder.costView.setText(product.getCost());

        return convertView;
    }

    /**
     * Caches one row's child views; one instance lives in the tag of each inflated row.
     */
    static class BuyViewHolder {
        TextView descriptionView;
        TextView costView;
        TextView buyView;
    }
}
