/*
 * Forwards a click to one of four static handlers, chosen by the selector fixed at construction,
 * and passes the stored target, the stored argument and the clicked view. Any selector other than
 * 0, 1 or 2 reaches the grant-access handler.
 */
package app.quanonex.church.events;

import android.view.View;

import app.quanonex.church.model.Group;
import app.quanonex.church.model.GroupMember;
import app.quanonex.church.model.Post;
import app.quanonex.church.post.PostActionsView;
import app.quanonex.church.post.PostConceptView;
import app.quanonex.church.user.UserRowViewHolder;

public final /* synthetic */ class EventRowActionClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    /**
     * Both are held as Object and cast only inside onClick, so a pair of the wrong types for the
     * selector throws ClassCastException on the first click, not when the listener is built.
     */
    public final /* synthetic */ Object target, argument;

    public /* synthetic */ EventRowActionClickListener(Object object, Object arg, int s) {
        this.selector = s;
        this.target = object;
        this.argument = arg;
    }

    @Override
    public final void onClick(View view) {
        switch(this.selector) {
            case 0:
                // Here the target is the Group and the argument is the row holder, which is the
                // reverse of the other cases.
                EventRowViewHolder.onGroupNameClick((Group)this.target, (EventRowViewHolder)this.argument, view);
                break;
            case 1:
                PostActionsView.dispatchCreateCommentClick((PostActionsView)this.target, (Post)this.argument, view);
                break;
            case 2:
                PostConceptView.dispatchTryAgainClick((PostConceptView)this.target, (Post)this.argument, view);
                break;
            default:
                UserRowViewHolder.grantAccessClicked((UserRowViewHolder)this.target, (GroupMember)this.argument, view);
                break;
        }
    }
}
