/*
 * Forwards a click to one of three static handlers chosen by the selector: denying an unapproved
 * church member, deleting a post from its concept view, or, for any selector other than 0 and 1,
 * the creator-text click on a post. Target and argument are stored as Object and cast per case, so
 * they must match the selector or the click throws ClassCastException.
 */
package app.quanonex.church.main.churchmemberlist;

import android.view.View;

import app.quanonex.church.model.ChurchMember;
import app.quanonex.church.model.Post;
import app.quanonex.church.post.PostConceptView;
import app.quanonex.church.post.PostCreatorView;

public final /* synthetic */ class ChurchMemberListClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ Object target, argument;

    public /* synthetic */ ChurchMemberListClickListener(Object object, Object arg, int s) {
        this.selector = s;
        this.target = object;
        this.argument = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                UnapprovedChurchMemberListPageViewHolder.denyChurchMemberClicked((UnapprovedChurchMemberListPageViewHolder)this.target, (ChurchMember)this.argument, view);
                break;
            case 1:
                PostConceptView.dispatchDeleteClick((PostConceptView)this.target, (Post)this.argument, view);
                break;
            default:
                PostCreatorView.onCreatorTextClick((PostCreatorView)this.target, (Post)this.argument, view);
                break;
        }
    }
}
