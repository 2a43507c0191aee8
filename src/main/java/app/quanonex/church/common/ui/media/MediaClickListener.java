/*
 * Routes a click to one of six handlers chosen by kind, each taking two bound objects plus the
 * clicked view. The bound objects are cast to the types the chosen kind expects and passed
 * straight through. A mismatched pair therefore fails with a ClassCastException only when the view
 * is clicked.
 */
package app.quanonex.church.common.ui.media;

import android.view.View;

import app.quanonex.church.discover.DiscoverGroupViewHolder;
import app.quanonex.church.events.EventRowViewHolder;
import app.quanonex.church.model.Group;
import app.quanonex.church.model.Post;
import app.quanonex.church.model.RemotePdf;
import app.quanonex.church.post.PostActionsView;
import app.quanonex.church.post.PostCreatorView;
import app.quanonex.church.post.SharedPostView;

public final class MediaClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    /**
     * Used together with first; each kind binds a different pair, such as a PdfView with its
     * RemotePdf for kind 0.
     */
    public final Object second;

    public MediaClickListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                PdfView view = (PdfView) first;
                RemotePdf pdf = (RemotePdf) second;
                PdfView.onRemotePdfClicked(view, pdf, v);
                return;
            }
            case 2: {
                // Unlike the other kinds, the first object here is a String and the view holder
                // comes second, matching the argument order of onLocationClick.
                String str = (String) first;
                EventRowViewHolder holder = (EventRowViewHolder) second;
                EventRowViewHolder.onLocationClick(str, holder, v);
                return;
            }
            case 1: {
                DiscoverGroupViewHolder holder = (DiscoverGroupViewHolder) first;
                Group group = (Group) second;
                DiscoverGroupViewHolder.forwardAccessButtonClick(holder, group, v);
                return;
            }
            case 4: {
                PostCreatorView view = (PostCreatorView) first;
                Post post = (Post) second;
                PostCreatorView.onSelectGroupButtonClick(view, post, v);
                return;
            }
            case 3: {
                PostActionsView view = (PostActionsView) first;
                Post post = (Post) second;
                PostActionsView.dispatchCommentsClick(view, post, v);
                return;
            }
            // Handles kind 5 and every value not listed above; the two objects must then be a
            // SharedPostView and a Post.
            default: {
                SharedPostView view = (SharedPostView) first;
                Post post = (Post) second;
                SharedPostView.onShowOriginalPostClick(view, post, v);
                return;
            }
        }
    }
}
