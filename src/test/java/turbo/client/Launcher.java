/*
 * Brings the app up as a device launcher would and prints Home's first screen to standard output
 * instead of asserting on it. The launcher intent is resolved through the package manager, so the
 * activity comes from the manifest. Home is built, and the main looper is idled so that posted
 * work finishes before anything is read. The output is the action bar title, each drawer row or
 * else the empty view's text, and the pager's fragments in on-screen order, with the shown page
 * marked.
 */
package turbo.client;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import library.turboclient.R;

/**
 * The app's start, with Robolectric as the host: MyApp and Home come up from the manifest's
 * launcher intent, and what Home shows is printed. Run by the README's start command; it is left
 * out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("turbo.client");
        // If no launcher activity matches, resolveActivity returns null and this line throws.
        launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.getComponentName());
        Home home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("Action bar: " + home.getActionBar().getTitle());
        ListView drawer = (ListView) home.findViewById(R.id.drawerList);
        ListAdapter rows = drawer.getAdapter();
        // The empty view's text is printed only when the drawer has no rows.
        if (rows.isEmpty()) System.out.println("Drawer: " + ((TextView) drawer.getEmptyView()).getText());
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, drawer);
            TextView title = (TextView) row.findViewById(R.id.menurow_title);
            // Rows without menurow_title are headers that are themselves TextViews, printed in
            // brackets; account rows print their title.
            System.out.println(title == null ? "Drawer [" + ((TextView) row).getText() + "]" : "Drawer   " + title.getText());
        }
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        List<Fragment> pages = new ArrayList<>();
        for (Fragment fragment : home.getFragmentManager().getFragments())
            if (fragment.getView() != null && fragment.getView().getParent() == pager) pages.add(fragment);
        // Sorting by left edge makes the printed order follow page position, not the fragment
        // manager's order.
        pages.sort((a, b) -> a.getView().getLeft() - b.getView().getLeft());
        for (int i = 0; i < pages.size(); i++)
            System.out.println("Pager page " + i + (i == pager.getCurrentItem() ? " (shown): " : ": ") + pages.get(i).getClass().getSimpleName());
    }
}
