/*
 * Answers the Pick button of a PickingReachedDialog: the fragment marks the dialog's item picked
 * and refreshes its list, then the optional completion callback runs.
 */
package com.solmenix.retail.ui;

import android.content.DialogInterface;

class PickedItemClickListener implements DialogInterface.OnClickListener {
    final PickingReachedDialog dialog;

    PickedItemClickListener(PickingReachedDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        dialog.fragment.onPickedClick(dialog.item);
        if (dialog.onComplete != null)
            dialog.onComplete.run();
    }
}
