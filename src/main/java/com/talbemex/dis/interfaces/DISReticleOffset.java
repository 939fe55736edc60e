package com.talbemex.dis.interfaces;

/**
 * An aiming view that can be moved vertically from the centre of the preview.
 */
public interface DISReticleOffset {

    /**
     * @param percentOffset the vertical offset in percent of the view's height (-25 to 25)
     */
    void setCenterOffset(int percentOffset);
}
