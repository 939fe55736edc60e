/*
 * Deferred task that runs SirlMapFragment.initMapFragment; the fragment posts it to retry choosing
 * its map later.
 */
package com.solmenix.mapping;

class FragmentLoadTask implements Runnable {
    final SirlMapFragment fragment;
    FragmentLoadTask(SirlMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.initMapFragment();
    }
}
