/*
 * Turns a kind code and a target object into one click listener, so one class serves many screens.
 * onClick switches on kind, casts target to the screen or view-holder type for that case, and
 * calls that type's static handler with the clicked view. Creator and kind must agree: a
 * mismatched target throws ClassCastException only when the view is clicked, not when the listener
 * is built. Any kind outside 0 to 22 is treated as the time-picker dialog.
 */
package app.quanonex.church.common.ui;

import android.view.View;

import app.quanonex.church.common.ui.donkey.selectgroup.SelectGroupListView;
import app.quanonex.church.common.ui.media.ImageOrVideoButton;
import app.quanonex.church.discover.DiscoverViewImpl;
import app.quanonex.church.events.EventRowViewHolder;
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserViewImpl;
import app.quanonex.church.group.detail.GroupDetailViewImpl;
import app.quanonex.church.group.detail.ShowMoreRowViewHolder;
import app.quanonex.church.main.calendar.detail.EventDetailViewImpl;
import app.quanonex.church.main.giving.GivingViewImpl;
import app.quanonex.church.main.giving.charity.list.CharityRowViewHolder;
import app.quanonex.church.main.giving.directdebit.start.EnterDirectDebitAmountViewImpl;
import app.quanonex.church.main.giving.pin.PinViewImpl;
import app.quanonex.church.main.userprofile.UserProfileViewImpl;
import app.quanonex.church.myaccount.MyAccountViewImpl;
import app.quanonex.church.post.SharedGroupView;
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl;
import app.quanonex.church.settings.SettingsViewImpl;
import app.quanonex.church.signin.choosepassword.ChoosePasswordViewImpl;
import app.quanonex.church.signin.enteremail.EnterEmailViewImpl;
import app.quanonex.church.twostepsverification.enabled.TwoStepsVerificationEnabledViewImpl;
import app.quanonex.church.user.editprofile.EditProfileViewImpl;

import com.wdullaer.materialdatetimepicker.time.f_2;

public final class ViewClickDispatcher implements View.OnClickListener {
    public final Object target;
    // Selects which click handler this instance forwards to.
    public final int kind;

    public ViewClickDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Each case fixes the target type. Several screens split their buttons between this class
        // and ViewClickRouter, so the same target can appear in both under different codes.
        switch (kind) {
            case 0: GivingCharitiesView.onDeleteButtonClick((GivingCharitiesView) target, view); break;
            case 1: SearchView.onCloseButtonClick((SearchView) target, view); break;
            case 2: SelectGroupListView.handleDismissClick((SelectGroupListView) target, view); break;
            // ImageOrVideoButton's delete button uses kind 3 here, while its main button uses
            // ViewClickRouter kind 2.
            case 3: ImageOrVideoButton.handleDeleteButtonClick((ImageOrVideoButton) target, view); break;
            case 4: DiscoverViewImpl.invokeCreateGroupButtonClicked((DiscoverViewImpl) target, view); break;
            case 5: EventRowViewHolder.onRowButtonClick((EventRowViewHolder) target, view); break;
            // The fundraiser editor routes some clicks here under 6 and others through
            // ViewClickRouter under 4.
            case 6: CreateOrEditFundraiserViewImpl.onDispatchedViewClicked((CreateOrEditFundraiserViewImpl) target, view); break;
            // Adding members to a group uses kind 7 here; changing the group picture uses
            // ViewClickRouter kind 5.
            case 7: GroupDetailViewImpl.onAddGroupMembersButtonClicked2((GroupDetailViewImpl) target, view); break;
            case 8: ShowMoreRowViewHolder.dispatchItemClick((ShowMoreRowViewHolder) target, view); break;
            case 9: EventDetailViewImpl.onViewClicked((EventDetailViewImpl) target, view); break;
            case 10: GivingViewImpl.onSingleDonationButtonClicked((GivingViewImpl) target, view); break;
            // The increase button uses kind 11 here; the matching decrease button uses
            // ViewClickRouter kind 11.
            case 11: CharityRowViewHolder.onIncreaseAmountClicked((CharityRowViewHolder) target, view); break;
            case 12: EnterDirectDebitAmountViewImpl.onContinueButtonClick((EnterDirectDebitAmountViewImpl) target, view); break;
            case 13: PinViewImpl.onForgotPinClicked((PinViewImpl) target, view); break;
            // The profile picture button uses kind 14; the edit-profile button uses
            // ViewClickRouter kind 15.
            case 14: UserProfileViewImpl.onChangeProfilePictureButtonClick((UserProfileViewImpl) target, view); break;
            // Sign out uses kind 15 here; deleting the account uses ViewClickRouter kind 16.
            case 15: MyAccountViewImpl.handleSignOutClick((MyAccountViewImpl) target, view); break;
            case 16: SharedGroupView.onGroupButtonClick((SharedGroupView) target, view); break;
            // Group selection in the post editor uses kind 17; focusing the message field uses
            // ViewClickRouter kind 18.
            case 17: CreateOrEditPostViewImpl.selectGroupButtonClicked((CreateOrEditPostViewImpl) target, view); break;
            // Payment settings use kind 18 here; notification settings use ViewClickRouter kind
            // 20.
            case 18: SettingsViewImpl.handlePaymentSettingsClick((SettingsViewImpl) target, view); break;
            case 19: ChoosePasswordViewImpl.onContinueClicked((ChoosePasswordViewImpl) target, view); break;
            case 20: EnterEmailViewImpl.onContinueClicked((EnterEmailViewImpl) target, view); break;
            case 21: TwoStepsVerificationEnabledViewImpl.onCloseButtonClicked((TwoStepsVerificationEnabledViewImpl) target, view); break;
            case 22: EditProfileViewImpl.onChangePictureClicked((EditProfileViewImpl) target, view); break;
            // Reached by any kind above 22 or below 0, so target must then be the time-picker
            // dialog. r is called with 1 and three flags before w runs.
            default: {
                f_2 dialog = (f_2) target;
                // static read; the value is not used
                int ignored = f_2.K0;
                dialog.r(1, true, false, true);
                dialog.w();
                break;
            }
        }
    }
}
