// Stand-in for the rating-request list decorator of net.mediavrog.irr (served by no registry): it
// shows the IrrLayout as an extra row at the given list position while the rule engine's last
// evaluation holds, and the wrapped adapter's rows, at their own positions, around it.
package net.mediavrog.irr;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.mediavrog.ruli.RuleEngine;

/**
 * Rows after the inserted one read the wrapped adapter one place earlier (position 2: row 3 is
 * wrapped row 2), the layout takes the view type numbered by the wrapped type count, and wrapped
 * change notices pass through.
 */
public class IrrAdapterDecorator extends BaseAdapter {
    private final BaseAdapter adapter;
    private final int position;
    private final IrrLayout layout;
    private final RuleEngine engine;

    public IrrAdapterDecorator(BaseAdapter adapter, int position, IrrLayout layout, RuleEngine engine) {
        this.adapter = adapter;
        this.position = position;
        this.layout = layout;
        this.engine = engine;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    private boolean showsLayout() {
        return engine != null && engine.getLastResult() && adapter.getCount() >= position;
    }

    private boolean isLayout(int pos) {
        return pos == position && showsLayout();
    }

    private int wrappedPosition(int pos) {
        return pos > position && showsLayout() ? pos - 1 : pos;
    }

    @Override
    public int getCount() {
        return adapter.getCount() + (showsLayout() ? 1 : 0);
    }

    @Override
    public Object getItem(int pos) {
        return isLayout(pos) ? layout : adapter.getItem(wrappedPosition(pos));
    }

    @Override
    public long getItemId(int pos) {
        return isLayout(pos) ? -1 : adapter.getItemId(wrappedPosition(pos));
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int pos) {
        return isLayout(pos) ? adapter.getViewTypeCount() : adapter.getItemViewType(wrappedPosition(pos));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return isLayout(pos) ? layout : adapter.getView(wrappedPosition(pos), convertView, parent);
    }
}
