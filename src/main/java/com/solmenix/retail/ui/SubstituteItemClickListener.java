/*
 * Answers the dialog's Substitute button: the item stays unpicked, and only the dialog's
 * completion callback runs, when one was given.
 */
package com.solmenix.retail.ui;

import android.content.DialogInterface;

class SubstituteItemClickListener implements DialogInterface.OnClickListener {
    final PickingReachedDialog dialog;

    SubstituteItemClickListener(PickingReachedDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        //TODO: Handle substitutions!
        if (dialog.onComplete != null)
            dialog.onComplete.run();
    }
}
