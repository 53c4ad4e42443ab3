/*
 * Shows the DrawItem list as rows of the drawer_item layout, one per item in list order. The list
 * is held by reference, so callers update counts on the items and then call notifyDataSetChanged,
 * as FilterActions.updateDrawerItems does.
 */
package com.jallevo.educatednumbers;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.util.ArrayList;

/**
 * The navigation drawer list: icon, title and counter of each entry.
 */
public class DrawerAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<DrawItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is given; all fields below are set on every call,
            // since a recycled row keeps the previous item's values.
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
        }
        DrawItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.drawerItemIcon);
        // An icon of 0 means none, and the old image is cleared.
        if (item.getIcon() != 0) {
            icon.setImageResource(item.getIcon());
        } else {
            icon.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.drawerItemTitle)).setText(Html.fromHtml(item.getTitle()));
        TextView counter = (TextView) convertView.findViewById(R.id.drawerItemCounter);
        counter.setText(item.getCount());
        // An empty counter, which setCount also stores for null, hides the view.
        counter.setVisibility(item.getCount().length() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
