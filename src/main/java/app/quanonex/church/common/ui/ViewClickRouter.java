/*
 * Maps a kind code and a target object to a click handler, letting one listener class cover many
 * screens and row holders. onClick switches on kind, casts target to the type that case serves,
 * and calls that type's static handler with the clicked view. The code chosen at creation must
 * match the target's type; a mismatch surfaces as ClassCastException on the first click. Codes 0
 * to 23 each name one handler, and every other value goes to the user-row handler.
 */
package app.quanonex.church.common.ui;

import android.view.View;

import app.quanonex.church.common.ui.media.ImageOrVideoButton;
import app.quanonex.church.discover.DiscoverGroupViewHolder;
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserViewImpl;
import app.quanonex.church.group.detail.GroupDetailViewImpl;
import app.quanonex.church.linkpreview.LinkPreviewView;
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventViewImpl;
import app.quanonex.church.main.churchmemberlist.ChurchMemberListViewImpl;
import app.quanonex.church.main.churchmemberlist.UnapprovedChurchMemberRowViewHolder;
import app.quanonex.church.main.giving.charity.amount.CharityAmountViewImpl;
import app.quanonex.church.main.giving.charity.list.CharityRowViewHolder;
import app.quanonex.church.main.giving.directdebit.iban.EnterIbanViewImpl;
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferViewImpl;
import app.quanonex.church.main.mychurch.MyChurchViewImpl;
import app.quanonex.church.main.userprofile.UserProfileViewImpl;
import app.quanonex.church.myaccount.MyAccountViewImpl;
import app.quanonex.church.post.SharedGroupView;
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl;
import app.quanonex.church.post.detail.PostDetailViewImpl;
import app.quanonex.church.settings.SettingsViewImpl;
import app.quanonex.church.settings.payment.PaymentSettingsViewImpl;
import app.quanonex.church.signin.createprofile.CreateProfileViewImpl;
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationViewImpl;
import app.quanonex.church.user.UserRowViewHolder;

public final class ViewClickRouter implements View.OnClickListener {
    public final Object target;
    // Selects which click handler this instance forwards to.
    public final int kind;

    public ViewClickRouter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Each case fixes the target type, and a screen may have other buttons under different
        // codes in ViewClickDispatcher.
        switch (kind) {
            case 0: FancyDetailView.onDescriptionClick((FancyDetailView) target, view); break;
            case 1: GroupToolbar.onContainerClick((GroupToolbar) target, view); break;
            // The main button of ImageOrVideoButton uses kind 2 here; its delete button uses
            // ViewClickDispatcher kind 3.
            case 2: ImageOrVideoButton.handleButtonClick((ImageOrVideoButton) target, view); break;
            case 3: DiscoverGroupViewHolder.forwardDiscoverButtonClick((DiscoverGroupViewHolder) target, view); break;
            // The fundraiser editor splits its clicks between kind 4 here and ViewClickDispatcher
            // kind 6.
            case 4: CreateOrEditFundraiserViewImpl.onRoutedViewClicked((CreateOrEditFundraiserViewImpl) target, view); break;
            // Changing the group picture uses kind 5; adding members uses ViewClickDispatcher kind
            // 7.
            case 5: GroupDetailViewImpl.onChangeGroupPictureButtonClicked2((GroupDetailViewImpl) target, view); break;
            case 6: LinkPreviewView.onDeleteButtonClick((LinkPreviewView) target, view); break;
            case 7: CreateOrEditEventViewImpl.onViewClicked((CreateOrEditEventViewImpl) target, view); break;
            case 8: ChurchMemberListViewImpl.onSearchButtonClicked((ChurchMemberListViewImpl) target, view); break;
            case 9: UnapprovedChurchMemberRowViewHolder.onUserContainerClicked((UnapprovedChurchMemberRowViewHolder) target, view); break;
            case 10: CharityAmountViewImpl.onViewClicked((CharityAmountViewImpl) target, view); break;
            // Decrease uses kind 11 here, matching the increase button under ViewClickDispatcher
            // kind 11.
            case 11: CharityRowViewHolder.onDecreaseAmountClicked((CharityRowViewHolder) target, view); break;
            case 12: EnterIbanViewImpl.onContinueClicked((EnterIbanViewImpl) target, view); break;
            case 13: MoneyTransferViewImpl.handleNextStepClick((MoneyTransferViewImpl) target, view); break;
            case 14: MyChurchViewImpl.onCreatePostWithPdfButtonClicked2((MyChurchViewImpl) target, view); break;
            // Edit profile uses kind 15; changing the profile picture uses ViewClickDispatcher
            // kind 14.
            case 15: UserProfileViewImpl.onEditProfileButtonClick((UserProfileViewImpl) target, view); break;
            // Deleting the account uses kind 16; signing out uses ViewClickDispatcher kind 15.
            case 16: MyAccountViewImpl.handleDeleteAccountClick((MyAccountViewImpl) target, view); break;
            case 17: SharedGroupView.onActionButtonClick((SharedGroupView) target, view); break;
            // This does not select a group; that button uses ViewClickDispatcher kind 17.
            case 18: CreateOrEditPostViewImpl.focusMessageField((CreateOrEditPostViewImpl) target, view); break;
            case 19: PostDetailViewImpl.onViewClicked((PostDetailViewImpl) target, view); break;
            // Notification settings use kind 20 here; payment settings use ViewClickDispatcher
            // kind 18.
            case 20: SettingsViewImpl.handleNotificationSettingsClick((SettingsViewImpl) target, view); break;
            case 21: PaymentSettingsViewImpl.onCreateOrChangePinItemClicked((PaymentSettingsViewImpl) target, view); break;
            case 22: CreateProfileViewImpl.onFinishButtonClicked2((CreateProfileViewImpl) target, view); break;
            case 23: ConfirmTwoStepsVerificationViewImpl.onViewClicked((ConfirmTwoStepsVerificationViewImpl) target, view); break;
            // Reached by any kind above 23 or below 0, so such a listener must be given a
            // UserRowViewHolder.
            default: UserRowViewHolder.containerClicked((UserRowViewHolder) target, view); break;
        }
    }
}
