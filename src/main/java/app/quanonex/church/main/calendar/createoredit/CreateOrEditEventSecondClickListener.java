/*
 * Sends clicks on the create-or-edit event screen to static handlers on the stored
 * CreateOrEditEventViewImpl. Selector 0 goes to the start-time handler, and any other selector
 * goes to the end-time handler, with the clicked view passed along.
 */
package app.quanonex.church.main.calendar.createoredit;

import android.view.View;

public final /* synthetic */ class CreateOrEditEventSecondClickListener implements View.OnClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ CreateOrEditEventViewImpl target;

    public /* synthetic */ CreateOrEditEventSecondClickListener(CreateOrEditEventViewImpl object, int s) {
        this.selector = s;
        this.target = object;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                CreateOrEditEventViewImpl.onStartTimeClicked(this.target, view);
                break;
            default:
                CreateOrEditEventViewImpl.onEndTimeClicked(this.target, view);
                break;
        }
    }
}
