/*
 * Fills the drawer list with two kinds of row: headers, which addHeader adds with a null subtitle
 * and the header flag set, and account rows added by addItem. getViewTypeCount and getItemViewType
 * tell the ListView to pass getView only a convertView of the same kind. That lets getView reuse
 * the view without checking its layout.
 */
package library.turboclient.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import library.turboclient.R;

/**
 * The drawer's accounts: a header row per protocol, then one row per account. Headers take a
 * list position of their own but cannot be clicked.
 */
public class NsMenuAdapter extends ArrayAdapter<NsMenuAdapter.NsMenuItemModel> {

    public NsMenuAdapter(Context context) {
        super(context, 0);
    }

    public void addHeader(String title) {
        NsMenuItemModel header = new NsMenuItemModel(title, null);
        header.isHeader = true;
        add(header);
    }

    public void addItem(NsMenuItemModel item) {
        add(item);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and accounts type 1; both must stay below getViewTypeCount.
        return getItem(position).isHeader ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows take no clicks, but they still count in the positions passed to click
        // listeners.
        return !getItem(position).isHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NsMenuItemModel item = getItem(position);
        View view = convertView;
        if (item.isHeader) {
            // The header layout's root must itself be a TextView, since the view is cast directly.
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.ns_menu_header, parent, false);
            ((TextView) view).setText(item.title);
        } else {
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.ns_menu_row, parent, false);
            ((TextView) view.findViewById(R.id.menurow_title)).setText(item.title);
            ((TextView) view.findViewById(R.id.menurow_subtitle)).setText(item.subtitle);
        }
        return view;
    }

    public static class NsMenuItemModel {
        final String title;
        final String subtitle;
        boolean isHeader;

        public NsMenuItemModel(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }
}
