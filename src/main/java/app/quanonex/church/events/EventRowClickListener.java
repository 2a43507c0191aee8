/*
 * Forwards a click to one of four static handlers, chosen by the selector given at construction.
 * The options are the group image on an event row, approving a church member, editing a post, and,
 * for any selector other than 0 to 2, denying a group member access. Each handler receives the
 * stored target and argument along with the clicked view.
 */
package app.quanonex.church.events;

import android.view.View;

import app.quanonex.church.main.churchmemberlist.UnapprovedChurchMemberListPageViewHolder;
import app.quanonex.church.model.ChurchMember;
import app.quanonex.church.model.Group;
import app.quanonex.church.model.GroupMember;
import app.quanonex.church.model.Post;
import app.quanonex.church.post.PostConceptView;
import app.quanonex.church.user.UserRowViewHolder;

public final /* synthetic */ class EventRowClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    /**
     * These are typed as Object and cast in each case, so a target or argument that does not match
     * the selector fails with ClassCastException when clicked.
     */
    public final /* synthetic */ Object target, argument;

    public /* synthetic */ EventRowClickListener(Object o, Object arg, int s) {
        this.selector = s;
        this.target = o;
        this.argument = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                EventRowViewHolder.onGroupImageClick((EventRowViewHolder)this.target, (Group)this.argument, view);
                break;
            case 1:
                UnapprovedChurchMemberListPageViewHolder.approveChurchMemberClicked((UnapprovedChurchMemberListPageViewHolder)this.target, (ChurchMember)this.argument, view);
                break;
            case 2:
                PostConceptView.dispatchEditClick((PostConceptView)this.target, (Post)this.argument, view);
                break;
            default:
                UserRowViewHolder.denyAccessClicked((UserRowViewHolder)this.target, (GroupMember)this.argument, view);
                break;
        }
    }
}
