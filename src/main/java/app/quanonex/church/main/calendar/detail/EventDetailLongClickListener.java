/*
 * Handles long clicks for two unrelated owners, chosen by the selector. With 0 the target is cast
 * to EventDetailViewImpl and its long-click handler runs; with any other value it is cast to
 * CharityRowViewHolder and the decrease-amount handler runs.
 */
package app.quanonex.church.main.calendar.detail;

import android.view.View;

import app.quanonex.church.main.giving.charity.list.CharityRowViewHolder;

public final /* synthetic */ class EventDetailLongClickListener implements View.OnLongClickListener {
    public final /* synthetic */ int selector;
    public final /* synthetic */ Object target;

    public /* synthetic */ EventDetailLongClickListener(Object object, int s) {
        this.selector = s;
        this.target = object;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch(this.selector) {
            case 0:
                return EventDetailViewImpl.onEventDetailLongClicked((EventDetailViewImpl)this.target, view);
            default:
                // The handler's boolean is returned unchanged, and Android reads it as whether the
                // long click was consumed.
                return CharityRowViewHolder.onDecreaseAmountLongClicked((CharityRowViewHolder)this.target, view);
        }
    }
}
