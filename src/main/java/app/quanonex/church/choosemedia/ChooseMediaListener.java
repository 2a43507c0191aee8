/*
 * Routes many single-method callbacks through one object that holds a target and a kind code,
 * casting target for each interface. Only onActivityResult and onRefresh read kind; the other
 * methods serve a single target type. The work covered includes grouping cursor rows into a map
 * keyed by record id, checking one component of a candidate time against a radial time picker, and
 * passing a stored exception or value to listeners. It also signals a callback when a task
 * completes and routes permission results, activity results, menu clicks and swipe refreshes to
 * screen classes.
 */
package app.quanonex.church.choosemedia;

import android.database.Cursor;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.quanonex.church.common.ui.PopupMenus;
import app.quanonex.church.discover.DiscoverViewImpl;
import app.quanonex.church.fundraiser.name.FundraiserNameViewImpl;
import app.quanonex.church.main.mychurch.PostsPageViewHolder;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.g_2;

import h5.f_2;
import h5.o;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import k6.l_2;

import l3.q_2;

import p3.f1_2;
import p3.n_2;

import t3.h_2;

import u3.p_2;

import v8.j0_2;
import v8.k0_2;

public final class ChooseMediaListener implements ActivityResultCallback, PopupMenu.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener, q_2.b_2, o.a_2, f_2, u3.a_2.d_2, k6.f_2, com.wdullaer.materialdatetimepicker.time.d_2.c_2 {
    public final Object target;
    // Selects which callback this instance forwards to.
    public final int kind;

    public ChooseMediaListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Groups cursor rows into the target map by the long in column 0, with one set per id. When an
     * id repeats, its row is added to the set that already exists.
     */
    @Override
    public Object apply(Object cursorObject) {
        Map map = (Map) target;
        Cursor cursor = (Cursor) cursorObject;

        // static read; the value is not used
        a3.b_2 ignored = q_2.y;

        while (cursor.moveToNext()) {
            long recordId = cursor.getLong(0);
            Set<q_2.c_2> phoneNumbers = (Set) map.get(recordId);
            // Each set is created on the first row for its id, so an empty cursor adds no entries
            // to the map.
            if (phoneNumbers == null) {
                phoneNumbers = new HashSet();
                map.put(recordId, phoneNumbers);
            }

            // Columns 1 and 2 become the entry's first two values and the third is null. Whether
            // identical rows collapse depends on how q_2.c_2 defines equality.
            phoneNumbers.add(new q_2.c_2(
                    cursor.getString(1),
                    cursor.getString(2),
                    null
            ));
        }

        // The result is left in the map rather than returned. The cursor is read forward from its
        // current position and is not closed here.
        return null;
    }

    @Override
    public void b(Object listener) {
        Exception exception = (Exception) target;
        ((h_2.a_2)listener).e(exception);
    }

    @Override
    public boolean d(int value) {
        RadialPickerLayout picker = (RadialPickerLayout) target;
        // The candidate keeps the first two components of the picker's current value and puts
        // value in the third. Returns true when n returns false for it with index 2.
        return !((com.wdullaer.materialdatetimepicker.time.f_2) picker.w).n(new g_2(picker.z.t, picker.z.u, value), 2);
    }

    @Override
    public void invoke(Object listener) {
        n_2 value = (n_2) target;
        ((f1_2.d_2) listener).P(value);
    }

    @Override
    public void onComplete(l_2 task) {
        k0_2.a_2 callback = (k0_2.a_2) target;
        // static read; the value is not used
        int ignored = j0_2.b;
        // Runs on every completion, whatever the task's outcome.
        callback.b();
    }

    @Override
    public long a(long discoverGroup) {
        return ((p_2) target).f(discoverGroup);
    }

    @Override
    public void onActivityResult(Object activityResult) {
        // Kind 0 expects a Boolean permission answer. Any other kind expects an ActivityResult for
        // the fundraiser-name screen.
        switch (kind) {
            case 0: {
                ChooseMediaViewImpl.onPermissionResult((ChooseMediaViewImpl) target, (Boolean) activityResult);
                break;
            }
            default: {
                FundraiserNameViewImpl.handleActivityResult((FundraiserNameViewImpl) target, (androidx.activity.result.ActivityResult) activityResult);
                break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem i) {
        return PopupMenus.onMenuItemSelectedCallback((sc.l_2) target, i);
    }

    @Override
    public void onRefresh() {
        // Kind 2 refreshes the discover groups. Any other kind, including 0 and 1, resets and
        // reloads the posts page.
        switch (kind) {
            case 2: {
                DiscoverViewImpl.invokeRefreshGroups((DiscoverViewImpl) target);
                break;
            }
            default:
                PostsPageViewHolder.resetAndRefreshPosts((PostsPageViewHolder) target);
                break;
        }
    }
}
