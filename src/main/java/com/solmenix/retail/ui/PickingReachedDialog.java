/*
 * Builds and shows a product-reached dialog for one picking item, with its image, name and
 * quantity. The fragment posts it through runOnUiThread. Its Pick and Substitute buttons get
 * listeners that read this object's fragment, item and onComplete fields, so both answers end by
 * running onComplete.
 */
package com.solmenix.retail.ui;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.solmenix.retail.ui.items.PickingItem;

class PickingReachedDialog implements Runnable {
    final SirlPickingListFragment fragment;
    final PickingItem item;
    /**
     * May be null; both button listeners check for null before running it.
     */
    final Runnable onComplete;

    PickingReachedDialog(SirlPickingListFragment fragment, PickingItem item, Runnable onComplete) {
        this.fragment = fragment;
        this.item = item;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());

        ImageView imageView = new ImageView(fragment.getContext());
        // The image height is capped at 200 before the view is set as the dialog's content.
        item.getStoreProduct().getProduct().setupImageViewMaxHeight(imageView, 200);

        final String title = "Product Reached";

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Please collect product:");
        stringBuilder.append(item.getName());
        stringBuilder.append(" \nQuantity: ");
        stringBuilder.append(item.getQuantity());
        stringBuilder.append(". Click to Continue!");

        // The dialog cannot be cancelled, so it closes only when one of the two buttons is
        // pressed.
        builder.setTitle(title)
                .setMessage(stringBuilder.toString())
                .setCancelable(false)
                .setView(imageView)
                .setNeutralButton("Substitute", new SubstituteItemClickListener(this))
                .setPositiveButton("Pick", new PickedItemClickListener(this));

        AlertDialog alertDialog = builder.create();

        // If the activity is finishing, the dialog is never shown and onComplete never runs.
        if (!fragment.getActivity().isFinishing()) {
            // must be called from Main/UI thread
            alertDialog.show();
        }
    }
}
