/*
 * Routes a long click to one of three handlers chosen by kind, casting target to that handler's
 * type. The handler's result is returned unchanged, so the handler decides whether the long click
 * counts as consumed.
 */
package app.quanonex.church.common.ui.iban;

import android.view.View;

import app.quanonex.church.main.giving.charity.list.CharityRowViewHolder;
import app.quanonex.church.post.detail.CommentRowViewHolder;

public final class IbanLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Object target;

    public IbanLongClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0: {
                IbanEditText view = (IbanEditText) target;
                return IbanEditText.selectAllOnLongClick(view, v);
            }
            case 1: {
                CharityRowViewHolder holder = (CharityRowViewHolder) target;
                return CharityRowViewHolder.onCharityContainerLongClicked(holder, v);
            }
            // Catches kind 2 and any other value not 0 or 1, so target must then be a
            // CommentRowViewHolder.
            default: {
                CommentRowViewHolder holder = (CommentRowViewHolder) target;
                return CommentRowViewHolder.onMessageLongClick(holder, v);
            }
        }
    }
}
