/*
 * Routes a view click to one of many screen-specific static handlers, chosen by the integer kind
 * fixed at construction. On each click, onClick casts target to the type that kind expects. It
 * then passes the target and the clicked view to that type's handler. Kinds 0 through 17 each have
 * their own case, and any other value falls to the default branch. The listener keeps no state
 * beyond its two final fields, so one instance can stay attached to a view and serve every click.
 */
package app.quanonex.church.common.ui;

import android.app.Dialog;
import android.view.View;

import app.quanonex.church.common.ui.media.ImageAndVideoView;
import app.quanonex.church.common.ui.share.ShareSheet;
import app.quanonex.church.linkpreview.LinkPreviewView;
import app.quanonex.church.main.calendar.detail.EventDetailViewImpl;
import app.quanonex.church.main.giving.ideal.start.StartIdealTransactionViewImpl;
import app.quanonex.church.main.giving.selectaction.SelectGivingActionRowViewHolder;
import app.quanonex.church.main.mychurch.MyChurchViewImpl;
import app.quanonex.church.myaccount.MyAccountViewImpl;
import app.quanonex.church.post.SharedGroupView;
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl;
import app.quanonex.church.post.detail.CommentRowViewHolder;
import app.quanonex.church.post.detail.PostDetailViewImpl;
import app.quanonex.church.settings.SettingsViewImpl;
import app.quanonex.church.settings.payment.PaymentSettingsViewImpl;
import app.quanonex.church.signin.createprofile.CreateProfileViewImpl;
import app.quanonex.church.twostepsverification.settings.TwoStepsVerificationSettingsViewImpl;
import app.quanonex.church.user.detail.ProfileItemViewHolder;

import com.wdullaer.materialdatetimepicker.time.f_2;

/**
 * Callers must pair each kind with a target of the matching type. A mismatch is not detected when
 * the listener is created; it only surfaces as a ClassCastException the first time the view is
 * clicked.
 */
public final class ClickDispatchListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. For example, kind 14 sends the click to
     * PaymentSettingsViewImpl, while 18 or -1 reaches the default dialog branch.
     */
    public final int kind;
    /**
     * Held as Object so one listener class can serve every screen; its runtime type must match
     * kind.
     */
    public final Object target;

    public ClickDispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // Reached for any kind outside 0 to 17, so the target must then be an f_2. After w()
            // is called, its E dialog is cancelled only if one is set.
            default: {
                f_2 dialog = (f_2) target;
                int ignored = f_2.K0;
                dialog.w();
                Dialog dialog2 = dialog.E;
                if (dialog2 != null) {
                    dialog2.cancel();
                    return;
                }
                return;
            }
            case 6: {
                SelectGivingActionRowViewHolder holder = (SelectGivingActionRowViewHolder) target;
                // Every branch follows this pattern: cast target, call the type's static handler
                // with the target and the clicked view, then return so no later case runs.
                SelectGivingActionRowViewHolder.onRowButtonClick(holder, v);
                return;
            }
            case 5: {
                StartIdealTransactionViewImpl view = (StartIdealTransactionViewImpl) target;
                StartIdealTransactionViewImpl.onStartTransactionClicked(view, v);
                return;
            }
            case 2: {
                ShareSheet sheet = (ShareSheet) target;
                ShareSheet.onCopyButtonClicked(sheet, v);
                return;
            }
            case 4: {
                EventDetailViewImpl view = (EventDetailViewImpl) target;
                EventDetailViewImpl.onEventDetailClicked(view, v);
                return;
            }
            case 11: {
                CommentRowViewHolder holder = (CommentRowViewHolder) target;
                CommentRowViewHolder.onMessageClick(holder, v);
                return;
            }
            // Kind 0 has its own case rather than reaching default, so a listener built with kind
            // 0 never touches f_2.
            case 0: {
                GivingFundraiserView view = (GivingFundraiserView) target;
                GivingFundraiserView.onGiveButtonClick(view, v);
                return;
            }
            case 7: {
                MyChurchViewImpl view = (MyChurchViewImpl) target;
                MyChurchViewImpl.onCreatePostButtonClicked2(view, v);
                return;
            }
            case 8: {
                MyAccountViewImpl view = (MyAccountViewImpl) target;
                MyAccountViewImpl.handleTwoStepsVerificationClick(view, v);
                return;
            }
            case 9: {
                SharedGroupView view = (SharedGroupView) target;
                SharedGroupView.onDeleteButtonClick(view, v);
                return;
            }
            case 10: {
                CreateOrEditPostViewImpl view = (CreateOrEditPostViewImpl) target;
                CreateOrEditPostViewImpl.chooseMediaButtonClicked(view, v);
                return;
            }
            case 1: {
                ImageAndVideoView view = (ImageAndVideoView) target;
                ImageAndVideoView.handleLastImageOverlayClick(view, v);
                return;
            }
            case 12: {
                PostDetailViewImpl view = (PostDetailViewImpl) target;
                PostDetailViewImpl.onPostDetailClicked(view, v);
                return;
            }
            case 13: {
                SettingsViewImpl view = (SettingsViewImpl) target;
                SettingsViewImpl.handleMyAccountClick(view, v);
                return;
            }
            case 14: {
                PaymentSettingsViewImpl view = (PaymentSettingsViewImpl) target;
                PaymentSettingsViewImpl.onSelectBankItemClicked(view, v);
                return;
            }
            case 15: {
                CreateProfileViewImpl view = (CreateProfileViewImpl) target;
                CreateProfileViewImpl.onChooseProfilePictureButtonClicked2(view, v);
                return;
            }
            case 3: {
                LinkPreviewView view = (LinkPreviewView) target;
                LinkPreviewView.onLinkPreviewButtonClick(view, v);
                return;
            }
            case 16: {
                TwoStepsVerificationSettingsViewImpl view = (TwoStepsVerificationSettingsViewImpl) target;
                TwoStepsVerificationSettingsViewImpl.disableClicked(view, v);
                return;
            }
            case 17: {
                ProfileItemViewHolder holder = (ProfileItemViewHolder) target;
                ProfileItemViewHolder.clickItem(holder, v);
                return;
            }
        }
    }
}
