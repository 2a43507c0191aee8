/*
 * Adapts two unrelated callback interfaces onto one class holding two payload objects and a kind.
 * onDismiss ignores kind and always treats first as an Activity and second as a View. invoke casts
 * its argument to b_2 and reads first as a b_2.a_2 event. It then uses kind to choose the type of
 * second and which methods are called.
 */
package app.quanonex.church.common.ui;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import h5.o;

import i5.s_2;

import p3.c1_2;

import q3.b_2;

import s3.e;

public final class PopupMenuCallback implements PopupMenu.OnDismissListener, o.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public PopupMenuCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        PopupMenus.removeAnchorViewAfterDismiss((Activity) this.first, (View) this.second, menu);
    }

    @Override
    public void invoke(Object obj) {
        switch (kind) {
            case 1: {
                b_2.a_2 event = (b_2.a_2) this.first;
                c1_2 value = (c1_2) this.second;
                ((b_2) obj).L(event, value);
                return;
            }
            case 2: {
                b_2.a_2 event = (b_2.a_2) this.first;
                String value = (String) this.second;
                ((b_2) obj).E(event, value);
                return;
            }
            case 3: {
                b_2.a_2 event = (b_2.a_2) this.first;
                e value = (e) this.second;
                b_2 module = (b_2) obj;
                module.m(event, value);
                module.h0(event, 2, value);
                return;
            }
            // Covers kind 0 and any value other than 1 to 3. Second must then be an s_2, whose t,
            // u, v and w fields are passed to c after s0.
            default: {
                b_2.a_2 event = (b_2.a_2) this.first;
                s_2 value = (s_2) this.second;
                b_2 module = (b_2) obj;
                module.s0(event, value);
                module.c(event, value.t, value.u, value.v, value.w);
                return;
            }
        }
    }
}
