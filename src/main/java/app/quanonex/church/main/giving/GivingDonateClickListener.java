/*
 * Dispatches three giving-screen click actions, selected by the int given at construction. 0 goes
 * to the donate-options overlay handler on GivingViewImpl$showDonateOptionsSheet$1, 1 to the share
 * handler, and any other value to the edit-fundraiser handler; each receives the GivingViewImpl
 * target and the clicked view.
 */
package app.quanonex.church.main.giving;

import android.view.View;

public final /* synthetic */ class GivingDonateClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ GivingViewImpl target;

    public /* synthetic */ GivingDonateClickListener(GivingViewImpl object, int s) {
        this.selector = s;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                GivingViewImpl$showDonateOptionsSheet$1.onDonateOptionsOverlayClicked(this.target, view);
                break;
            case 1:
                GivingViewImpl.onShareButtonClicked(this.target, view);
                break;
            default:
                GivingViewImpl.onEditFundraiserButtonClicked2(this.target, view);
                break;
        }
    }
}
