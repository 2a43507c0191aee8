/*
 * Dispatches clicks for the stored GroupDetailViewImpl to its static handlers. Selector 0 runs the
 * edit-group handler, and any other value, not only 1, runs the delete-group handler; each
 * receives the target and the clicked view.
 */
package app.quanonex.church.group.detail;

import android.view.View;

public final /* synthetic */ class GroupDetailClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ GroupDetailViewImpl target;

    public /* synthetic */ GroupDetailClickListener(GroupDetailViewImpl target, int s) {
        this.selector = s;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                GroupDetailViewImpl.onEditGroupButtonClicked2(this.target, view);
                break;
            default:
                GroupDetailViewImpl.onDeleteGroupButtonClicked(this.target, view);
                break;
        }
    }
}
