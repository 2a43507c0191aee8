/*
 * Routes a long click either to an l_2 callback through BetterViewHolder (kind 0) or, for any
 * other kind, to a UserRowViewHolder. The handler's result is returned as the consumed flag.
 */
package app.quanonex.church.common.ui.recyclerview;

import android.view.View;

import app.quanonex.church.user.UserRowViewHolder;

import sc.l_2;

public final class RecyclerLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Object target;

    public RecyclerLongClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0: {
                l_2 listener = (l_2) target;
                return BetterViewHolder.invokeLongClickListener(listener, v);
            }
            // Any nonzero kind lands here, including negative values.
            default: {
                UserRowViewHolder holder = (UserRowViewHolder) target;
                return UserRowViewHolder.containerLongClicked(holder, v);
            }
        }
    }
}
