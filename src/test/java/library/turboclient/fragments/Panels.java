/*
 * Test helpers that act on a panel's ListView and dialogs the way a user would. Rows are read as
 * the names of the adapter's AdapterDetailedList items. Each action is followed by
 * HomeDriver.settle. The alert helpers always use the latest AlertDialog Robolectric recorded, so
 * they act on whichever dialog was shown last.
 */
package library.turboclient.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

import library.turboclient.R;
import library.turboclient.android.adapter.AdapterDetailedList;
import library.turboclient.fragments.dialog.EditTextDialog;
import library.turboclient.support.HomeDriver;

/**
 * What a user does on a panel: read its rows, tap or long-press one, answer its dialogs.
 */
final class Panels {

    /**
     * A file of size zero bytes, last changed age ms ago, with its folders.
     */
    static File file(File folder, String name, int size, long age) throws Exception {
        File file = new File(folder, name);
        // Parent folders are created first, so nested names such as "b/inner.txt" work.
        file.getParentFile().mkdirs();
        // The file is filled with size zero bytes, so its length equals size.
        Files.write(file.toPath(), new byte[size]);
        // The modification time is set age ms in the past; the date sort reads this value.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    static <T extends Fragment> T find(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        // Returns null when no fragment of that type is attached, which lets tests check that a
        // panel has closed.
        return null;
    }

    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list that has no adapter yet reads as empty instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            names.add(((AdapterDetailedList.FileDetail) adapter.getItem(i)).getName());
        return names;
    }

    static View row(ListView list, String name) {
        int position = rows(list).indexOf(name);
        if (position < 0) throw new AssertionError(name + " not in " + rows(list));
        // Builds a fresh row view from the adapter, not the on-screen one, so it reflects the
        // item's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, String name) {
        // The position passed is the row's index in rows, which is the same index the adapter
        // uses.
        list.performItemClick(row(list, name), rows(list).indexOf(name), 0);
        HomeDriver.settle();
    }

    static void longPress(ListView list, String name) {
        // Calls the long-click listener directly; this starts the selection action mode that later
        // steps use through mActionMode.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, name), rows(list).indexOf(name), 0);
        HomeDriver.settle();
    }

    /**
     * Types into the open name dialog and presses OK.
     */
    static void answerNameDialog(Activity activity, String text) {
        EditTextDialog dialog = find(activity, EditTextDialog.class);
        ((EditText) dialog.getDialog().findViewById(R.id.editText)).setText(text);
        dialog.getDialog().findViewById(R.id.ok_button).performClick();
        HomeDriver.settle();
    }

    static String nameDialogText(Activity activity) {
        return ((EditText) find(activity, EditTextDialog.class).getDialog().findViewById(R.id.editText)).getText().toString();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> alertItems() {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(alert()).getItems()) items.add(item.toString());
        return items;
    }

    static void clickAlertItem(int index) {
        shadowOf(alert()).clickOnItem(index);
        HomeDriver.settle();
    }

    static void pressAlertButton(int which) {
        alert().getButton(which).performClick();
        HomeDriver.settle();
    }

    /**
     * A downward pull on the list, from its top.
     */
    static void pull(ListView list) {
        // 200 dp is scaled by display density, so the pull covers the same physical distance at
        // any density.
        float distance = 200 * list.getResources().getDisplayMetrics().density;
        // The down, move and up events at 0, 50 and 60 ms form one drag from y 10 to 10 +
        // distance.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
        HomeDriver.settle();
    }
}
