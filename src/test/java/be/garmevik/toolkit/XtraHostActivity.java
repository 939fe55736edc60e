/*
 * Stands in for an app embedding the toolkit: it gives fragments a single container view and
 * records each callback, as a string in events or as the XtraError itself in errors, so tests can
 * compare what was reported and in what order.
 */
package be.garmevik.toolkit;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.XtraError;
import be.garmevik.toolkit.views.AddressEditFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host activity for the toolkit's fragments, as an app would be: it records what the toolkit
 * tells it.
 */
public class XtraHostActivity extends FragmentActivity implements IntegrationUtility.LoginResultListener,
        AddressEditFragment.VisibilityChanges {

    /**
     * onCreate gives this id to the only view, so fragment transactions that name it place the
     * fragment there.
     */
    static final int CONTAINER = 0x7f0a7001;

    /**
     * Copy-on-write lists let a test iterate them while a callback appends, without a
     * ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<XtraError> errors = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
    }

    @Override
    public void onLoginComplete() {
        events.add("loginComplete");
    }

    @Override
    public void onError(XtraError error) {
        errors.add(error);
    }

    @Override
    public void logout(String reasonCode) {
        events.add("logout " + reasonCode);
    }

    @Override
    public void toogleOneView(int id) {
        events.add("toggle " + id);
    }

    @Override
    public void enableDisableAllCallBack(int flag) {
        events.add("all " + flag);
    }
}
