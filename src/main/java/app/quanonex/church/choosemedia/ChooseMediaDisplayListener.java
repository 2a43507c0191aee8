/*
 * Bundles many single-method callbacks behind one object that holds a target and a kind code. Each
 * interface method casts target to the one type it serves and delegates to it. Only invoke and
 * onActivityResult branch on kind; the display, hour-check, completion, e and refresh methods
 * ignore it. The callbacks cover a display refresh-rate measurement, an hour check for a radial
 * time picker, cancelling a scheduled future when a task completes, and routing activity results
 * and swipe refreshes to screen classes.
 */
package app.quanonex.church.choosemedia;

import android.view.Display;

import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.quanonex.church.common.mvc.BaseActivity;
import app.quanonex.church.main.churchmemberlist.UnapprovedChurchMemberListPageViewHolder;
import app.quanonex.church.main.userprofile.UserProfileViewImpl;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.g_2;

import h5.o;
import h5.p_2;

import i5.l_2;

import java.util.concurrent.ScheduledFuture;

import k6.f_2;

import p3.f1_2;
import p3.l0_2;

public final class ChooseMediaDisplayListener implements ActivityResultCallback, com.google.android.material.tabs.c_2.b_2, SwipeRefreshLayout.OnRefreshListener, m3.b_2.a_2, l0_2.e, o.a_2, l_2.b_2.a_2, f_2, com.wdullaer.materialdatetimepicker.time.d_2.c_2 {
    public final Object target;
    // Selects which callback this instance forwards to.
    public final int kind;

    public ChooseMediaDisplayListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Receives the current display, or null when none could be obtained, and stores two derived
     * timings on the helper.
     */
    public void a(Display display) {
        l_2 helper = (l_2) target;

        String TAG = "VideoFrameReleaseHelper";

        if (display != null) {
            // Divides one second in nanoseconds by the refresh rate and truncates to a long. At 60
            // Hz this gives 1,000,000,000 / 60 = 16,666,666.
            helper.k = (long) (1_000_000_000d / display.getRefreshRate());
            // Takes 80 percent in integer arithmetic, multiplying before dividing: 16,666,666 × 80
            // / 100 = 13,333,332 at 60 Hz.
            helper.l = (helper.k * 80) / 100;
        }

        else {
            p_2.f(TAG, "Unable to query display refresh rate");
            // Both fields get the same fixed negative value in place of a measured period.
            helper.k = -9223372036854775807L;
            helper.l = -9223372036854775807L;
        }
    }

    @Override
    public boolean d(int hour) {
        RadialPickerLayout picker = (RadialPickerLayout) target;
        // The candidate time takes the hour under test and keeps the other two components of the
        // picker's current value.
        g_2 time = new g_2(hour, picker.z.u, picker.z.v);

        // Both adjustments apply only while picker.A is false. A result of 1 from
        // getIsCurrentlyAmOrPm applies W, 0 applies U, and any other result leaves the candidate
        // as built.
        if (!picker.A && picker.getIsCurrentlyAmOrPm() == 1) {
            time.W();
        }
        if (!picker.A && picker.getIsCurrentlyAmOrPm() == 0) {
            time.U();
        }

        // Returns true exactly when n returns false for the candidate with index 0.
        return !((com.wdullaer.materialdatetimepicker.time.f_2) picker.w).n(time, 0);
    }

    @Override
    public void invoke(Object listener) {
        // Kind 8 forwards to a listener of a different type. Every other kind expects the q3
        // listener and calls F with the target.
        switch (kind) {
            case 8: {
                h4.a_2 value = (h4.a_2) target;
                ((f1_2.d_2) listener).f(value);
                break;
            }
            default: {
                q3.b_2.a_2 value = (q3.b_2.a_2) target;
                ((q3.b_2) listener).F(value);
                break;
            }
        }
    }

    @Override
    public void onComplete(k6.l_2 task) {
        ScheduledFuture future = (ScheduledFuture) target;
        // Passing false lets a run already in progress finish. The task's outcome is never
        // inspected, so success and failure both cancel the future.
        future.cancel(false);
    }

    @Override
    public void onActivityResult(Object activityResult) {
        // The runtime type of the result must match the branch chosen. Kind 0 and the default take
        // an ActivityResult, while kind 1 takes a Boolean permission answer.
        switch (kind) {
            case 0: {
                ChooseMediaViewImpl.handleActivityResult((ChooseMediaViewImpl) target, (androidx.activity.result.ActivityResult) activityResult);
                break;
            }
            case 1: {
                BaseActivity.cameraPermissionResult((BaseActivity) target, (Boolean) activityResult);
                break;
            }
            default:
                UserProfileViewImpl.onEditProfileResult((UserProfileViewImpl) target, (androidx.activity.result.ActivityResult) activityResult);
                break;
        }
    }

    @Override
    public Object e() {
        return ((l3.d_2) target).f();
    }

    @Override
    public void onRefresh() {
        UnapprovedChurchMemberListPageViewHolder.onRefreshRequested((UnapprovedChurchMemberListPageViewHolder) target);
    }
}
