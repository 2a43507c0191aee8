/*
 * Handles two click actions for the stored GivingViewImpl. Selector 0 runs the create-fundraiser
 * handler, and every other value runs the donate handler; both are static and receive the target
 * plus the clicked view.
 */
package app.quanonex.church.main.giving;

import android.view.View;

public final /* synthetic */ class GivingThirdClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ GivingViewImpl target;

    public /* synthetic */ GivingThirdClickListener(GivingViewImpl object, int s) {
        this.selector = s;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        switch(this.selector) {
            case 0:
                GivingViewImpl.onCreateFundraiserButtonClicked2(this.target, view);
                break;
            default:
                GivingViewImpl.onDonateButtonClicked2(this.target, view);
                break;
        }
    }
}
