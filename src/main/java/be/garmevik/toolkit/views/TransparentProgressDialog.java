package be.garmevik.toolkit.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import be.garmevik.xtra.android.integration.toolkit.R;

/**
 * The loading indicator shown while a page or a request is under way: the loading icon on a
 * transparent dialog without a title.
 */
public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.xtra_loading_icon);
        setContentView(icon);
    }
}
