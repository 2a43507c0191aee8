/*
 * Adapts four callback interfaces onto one object that holds an untyped target, an untyped
 * argument and a kind code. Each interface method casts target and argument to the types it
 * expects and forwards them to one handler. Only invoke reads kind, and it uses it to pick one of
 * three listener calls. The other methods ignore kind, so an instance only works for the interface
 * it was registered under. If the stored objects do not match that interface's types, the casts
 * throw ClassCastException when the callback fires.
 */
package app.quanonex.church.choosemedia;

import android.app.Activity;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.PopupMenu;

import app.quanonex.church.common.ui.PopupMenus;

import h5.o;

import k6.l_2;

import sc.p_2;

import v8.y;

public final class ChooseMediaCallback implements ActivityResultCallback, PopupMenu.OnDismissListener, o.a_2, k6.c_2 {
    public final Object target;
    public final Object argument;
    // Selects which callback this instance forwards to.
    public final int kind;

    public ChooseMediaCallback(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void invoke(Object listener) {
        // Kind 2 passes the argument as p3.s0_2 and kind 3 passes it as a String. Any other value,
        // including 0 and 1, falls to the default branch, which expects an Exception.
        switch (kind) {
            case 2: {
                q3.b_2.a_2 target = (q3.b_2.a_2) this.target;
                p3.s0_2 argument = (p3.s0_2) this.argument;
                ((q3.b_2) listener).k(target, argument);

                break;
            }
            case 3: {
                q3.b_2.a_2 target = (q3.b_2.a_2) this.target;
                String argument = (String) this.argument;
                ((q3.b_2) listener).y(target, argument);

                break;
            }
            default: {
                q3.b_2.a_2 target = (q3.b_2.a_2) this.target;
                Exception argument = (Exception) this.argument;
                ((q3.b_2) listener).C(target, argument);

                break;
            }
        }
    }

    @Override
    public Object then(l_2 result) {
        {
            y target = (y) this.target;
            String argument = (String) this.argument;
            // Locking on target orders this removal with any other code that synchronises on the
            // same instance. The entry keyed by argument is removed inside the lock, and the task
            // result passes through unchanged.
            synchronized (target)
            {
                target.b.remove(argument);
                return result;
            }
        }
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        // Target must be the Activity and argument the View the menu was anchored to, or the casts
        // fail on dismiss.
        PopupMenus.removeAnchorViewCallback((Activity) target, (View) argument, popupMenu);
    }

    @Override
    public void onActivityResult(Object activityResult) {
        ChooseMediaUtilKt.handleChooseMediaResult((sc.l_2) target, (p_2) argument, (androidx.activity.result.ActivityResult) activityResult);

    }
}
