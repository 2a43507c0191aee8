/*
 * Forwards several callback interfaces to handlers chosen by a target object and a kind code.
 * invoke and onActivityResult pick their handler by kind, while e, the scroll listener and the
 * refresh listener each serve one fixed target type. The scroll listener hands scroll changes to a
 * nested scroll view subclass, and the refresh listener hands swipe refreshes to the fundraiser
 * page.
 */
package app.quanonex.church.common.mvc;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.quanonex.church.common.ui.widget.BetterNestedScrollView;
import app.quanonex.church.main.giving.FundraiserPageViewHolder;
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl;

import d3.q_2;

import e7.f_2;

import h5.o;

import k3.p_2;

import p3.f1_2;
import p3.g0_2;
import p3.s0_2;

import q4.t_2;

import u4.c_2;

public final class MvcActionListener implements ActivityResultCallback, NestedScrollView.OnScrollChangeListener, f_2.c_2, SwipeRefreshLayout.OnRefreshListener, m3.b_2.a_2, o.a_2, t_2.a_2, ab.a_2.b_2, hf.o.b_2 {
    public final Object target;
    // Selects which callback this instance forwards to.
    public final int kind;

    public MvcActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object e() {
        p_2 source = (p_2) target;

        {
            // Calls source.c.a with each item returned by source.b.w() and the constant 1, in
            // iteration order. An empty result does nothing, and the method still returns null.
            for (q_2 message: source.b.w()) {
                source.c.a(message, 1);
            }

            return null;
        }
    }

    @Override
    public void invoke(Object listener) {
        // Kind 7 passes an s0_2 to h0; every other kind passes a c_2 to k. Both branches expect
        // the same listener type.
        switch (kind) {
            case 7: {
                s0_2 value = (s0_2) target;
                f1_2.d_2 typedListener = (f1_2.d_2) listener;
                // static read; the value is not used
                int ignored = g0_2.m0;
                typedListener.h0(value);
                break;
            }
            default: {
                c_2 value = (c_2) target;
                ((f1_2.d_2) listener).k(value);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(Object activityResult) {
        // Kind 0 carries the Boolean answer to the storage-permission request. Any other kind
        // carries an ActivityResult for the post editor.
        switch (kind) {
            case 0:
                BaseActivity.writeStoragePermissionResult((BaseActivity) target, (Boolean) activityResult);
                break;
            default: CreateOrEditPostViewImpl.onGivingActionResult((CreateOrEditPostViewImpl) target, (androidx.activity.result.ActivityResult) activityResult);
                break;
        }
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Passes the scrolled view and the new and previous offsets through unchanged.
        BetterNestedScrollView.onScrollChanged((BetterNestedScrollView) target, v, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    public void onRefresh() {
        FundraiserPageViewHolder.triggerRefresh((FundraiserPageViewHolder) target);
    }
}
