/*
 * Pulses the image with id viz_circle by scaling it from 0.65 to 1.0 over 2.5 seconds, restarting
 * forever. Setting this view's visibility also sets it on a companion layout view. Both views are
 * looked up at construction, through an Activity, a given View or this view itself.
 */
package com.talbemex.dis.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbemex.dms.R;

public class ListeningIcon extends View {
   private static final int ANIMATION_DURATION = 2500;     // milliseconds
   private static final float ANIMATION_START = 0.65f;     // scale
   private static final float ANIMATION_END = 1.0f;        // scale
   private ObjectAnimator mVizAnim = null;
   private View mLayoutView;

   /**
    * When the context is an Activity, initialize searches the Activity's views for both ids.
    */
   public ListeningIcon(Context context, int id) {
      super(context);
      mLayoutView = null;
      initialize(context, id);
   }

   public ListeningIcon(Context context, AttributeSet attrs, int id) {
      super(context, attrs);
      mLayoutView = null;
      initialize(context, id);
   }

   /**
    * Searches inside the passed view instead of the context.
    */
   public ListeningIcon(Context context, View view, AttributeSet attrs, int id) {
      super(context, attrs);
      mLayoutView = null;
      initialize(view, id);
   }

   private void initialize(Object obj, final int resourceId) {
      int id = resourceId;
      // Zero selects the default layout view id, R.id.visualizer.
      if (id == 0) {
         id = R.id.visualizer;
      }

      ImageView circle;
      if (obj instanceof Activity) {
         final Activity activity = (Activity) obj;
         mLayoutView = activity.findViewById(id);
         circle = activity.findViewById(R.id.viz_circle);
      } else if (obj instanceof View) {
         final View view = (View) obj;
         mLayoutView = view.findViewById(id);
         circle = view.findViewById(R.id.viz_circle);
      } else {
         // With any other object, the lookup starts from this view.
         mLayoutView = findViewById(id);
         circle = findViewById(R.id.viz_circle);
      }

      PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat("scaleX", ANIMATION_START, ANIMATION_END);
      PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat("scaleY", ANIMATION_START, ANIMATION_END);
      // Targets the found circle, but nothing moves until startAnimation is called.
      mVizAnim = ObjectAnimator.ofPropertyValuesHolder(circle, pvhx, pvhy);
      mVizAnim.setRepeatCount(ObjectAnimator.INFINITE);
      mVizAnim.setRepeatMode(ObjectAnimator.RESTART);
      mVizAnim.setDuration(ANIMATION_DURATION);
   }

   @Override
   public void setVisibility(int visibility) {
      super.setVisibility(visibility);
      // mLayoutView stays null when the lookup found nothing, and then only this view changes.
      if (mLayoutView != null) {
          mLayoutView.setVisibility(visibility);
      }
   }

   /**
    * Starts the endlessly restarting pulse on the circle found at construction.
    */
   public void startAnimation() {
      mVizAnim.start();
   }
}
