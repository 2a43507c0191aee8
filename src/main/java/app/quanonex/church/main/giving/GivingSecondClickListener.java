/*
 * Handles two click actions for the stored GivingViewImpl. Selector 0 runs the balance top-up
 * handler, and every other value runs the stop-fundraiser handler; both are static and receive the
 * target plus the clicked view.
 */
package app.quanonex.church.main.giving;

import android.view.View;

public final /* synthetic */ class GivingSecondClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ GivingViewImpl target;

    public /* synthetic */ GivingSecondClickListener(GivingViewImpl object, int s) {
        this.selector = s;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        switch(this.selector) {
            case 0:
                GivingViewImpl.onBalanceTopUpButtonClicked2(this.target, view);
                break;
            default:
                GivingViewImpl.onStopFundraiserButtonClicked2(this.target, view);
                break;
        }
    }
}
