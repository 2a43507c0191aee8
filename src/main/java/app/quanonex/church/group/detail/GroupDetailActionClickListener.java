/*
 * Dispatches clicks on the group detail screen to static handlers on the stored
 * GroupDetailViewImpl. Selector 0 runs the access-button handler, and every other value runs the
 * leave-group handler; each is given the target and the clicked view.
 */
package app.quanonex.church.group.detail;

import android.view.View;

public final /* synthetic */ class GroupDetailActionClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ GroupDetailViewImpl target;

    public /* synthetic */ GroupDetailActionClickListener(GroupDetailViewImpl object, int s) {
        this.selector = s;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        switch(this.selector) {
            case 0:
                GroupDetailViewImpl.onAccessButtonClicked2(this.target, view);
                break;
            default:
                GroupDetailViewImpl.onLeaveGroupButtonClicked(this.target, view);
                break;
        }
    }
}
