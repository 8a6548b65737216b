/*
 * Binds a panel's file list to a ListView. The constructor puts a home row first, then a ".." row
 * unless the panel is at its root, then the given files, so file rows start at position 1 or 2.
 * The selection is a set of names read by getView and changed by checkPosition and clearSelection,
 * so two rows with the same name are selected together. Row views are recycled through the
 * ViewHolder kept as each row's tag.
 */
package library.turboclient.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import library.turboclient.R;
import library.turboclient.utils.FileHelper;

/**
 * A panel's rows: the navigation rows (home and, below the root, ".."), then one row per file
 * in the given row layout. Rows are selected by name; every row's tag is its ViewHolder.
 */
public class AdapterDetailedList extends ArrayAdapter<AdapterDetailedList.FileDetail> {

    final int layoutId;
    final boolean isDarkTheme;
    /**
     * Keeps insertion order, so getCurrentCheckedPosition returns names in the order they were
     * selected.
     */
    final Set<String> checked = new LinkedHashSet<>();

    public AdapterDetailedList(Context context, int layoutId, LinkedList<FileDetail> items, boolean isDarkTheme, boolean isRoot) {
        super(context, layoutId);
        this.layoutId = layoutId;
        this.isDarkTheme = isDarkTheme;
        String folder = context.getString(R.string.folder);
        add(new FileDetail(context.getString(R.string.home), folder, ""));
        if (!isRoot) add(new FileDetail("..", folder, ""));
        addAll(items);
    }

    public void checkPosition(String name) {
        // Toggles the name: remove returns false when the name was not selected, and only then is
        // it added.
        if (!checked.remove(name)) checked.add(name);
        notifyDataSetChanged();
    }

    public Set<String> getCurrentCheckedPosition() {
        // Returns a new set, so the caller can change it without touching the adapter's selection.
        return new LinkedHashSet<>(checked);
    }

    public void clearSelection() {
        checked.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.icon = row.findViewById(R.id.icon);
            holder.label = (TextView) row.findViewById(R.id.label);
            holder.detail = (TextView) row.findViewById(R.id.detail);
            holder.detail2 = (TextView) row.findViewById(R.id.detail2);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        FileDetail item = getItem(position);
        holder.label.setText(item.name);
        // Layouts without the detail views are allowed, but every row layout must have the icon
        // and label views.
        if (holder.detail != null) holder.detail.setText(item.detail);
        if (holder.detail2 != null) holder.detail2.setText(item.date);
        holder.icon.setBackgroundResource(iconColor(item));
        boolean isChecked = checked.contains(item.name);
        // Unselected rows must be set back to transparent, because a recycled row may still show
        // an earlier selection's colour.
        row.setBackgroundResource(!isChecked ? android.R.color.transparent : isDarkTheme ? R.color.panel_medium_dark : R.color.panel_light);
        return row;
    }

    /**
     * Folders (whose date is empty) and the navigation rows, text files, media files and the rest
     * each get a colour of their own.
     */
    static int iconColor(FileDetail item) {
        // The navigation rows are built with an empty date, so they take the folder colour too.
        if (item.date.isEmpty()) return R.color.file_folder;
        if (FileHelper.canOpenAsText(item.name)) return R.color.file_text;
        if (FileHelper.canOpenAsMedia(item.name)) return R.color.file_media_picture;
        return R.color.gray;
    }

    public static class FileDetail {
        final String name;
        final String detail;
        final String date;

        public FileDetail(String name, String detail, String date) {
            this.name = name;
            this.detail = detail;
            this.date = date;
        }

        public String getName() {
            return name;
        }
    }

    public static class ViewHolder {
        public View icon;
        public TextView label;
        public TextView detail;
        public TextView detail2;
    }
}
