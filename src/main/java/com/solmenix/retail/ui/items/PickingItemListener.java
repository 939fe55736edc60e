package com.solmenix.retail.ui.items;

/**
 * Told of the actions on a picking list item: a long click on it, and its pick and substitute buttons.
 */
public interface PickingItemListener {
    void onItemLongClick(PickingItem item);
    void onPickedClick(PickingItem item);
    void onSubstitutionClick(PickingItem item);
}
