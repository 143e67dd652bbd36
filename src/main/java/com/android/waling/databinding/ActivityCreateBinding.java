/*
 * Binds the activity_create layout to typed fields: the root LinearLayout and two FrameLayout
 * containers. inflate builds the view tree and hands it to bind, which looks up each container in
 * turn and throws a NullPointerException naming the first one it cannot find. The fields are final
 * and set once by the private constructor, so a binding only exists when both containers were
 * found.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

public final class ActivityCreateBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;
   @NonNull
   public final LinearLayout activityCreate;
   @NonNull
   public final FrameLayout fragmentCreateModel;
   @NonNull
   public final FrameLayout fragmentCreateSelectFragment;

   private ActivityCreateBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout activityCreate, @NonNull FrameLayout fragmentCreateModel, @NonNull FrameLayout fragmentCreateSelectFragment) {
      this.rootView = rootView;
      this.activityCreate = activityCreate;
      this.fragmentCreateModel = fragmentCreateModel;
      this.fragmentCreateSelectFragment = fragmentCreateSelectFragment;
   }

   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityCreateBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static ActivityCreateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // With attachToParent false, the inflater still generates layout params from parent but does
      // not add the view. Attaching happens in the branch below, which requires a non-null parent
      // when attachToParent is true.
      View root = inflater.inflate(R.layout.activity_create, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityCreateBinding bind(@NonNull View rootView) {
      // The root doubles as the activityCreate field, so it is the same object getRoot returns.
      LinearLayout activityCreate = (LinearLayout)rootView;
      int id = R.id.fragment_create_model;
      FrameLayout fragmentCreateModel = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
      if (fragmentCreateModel == null) {
         String missingId = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      } else {
         // id is reused so the error path reports whichever lookup failed. Having got past the
         // model container, a failure here names fragment_create_select_fragment.
         id = R.id.fragment_create_select_fragment;
         FrameLayout fragmentCreateSelectFragment = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (fragmentCreateSelectFragment == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
         } else {
            // The cast assumes the layout's root is a LinearLayout; any other root type would
            // throw ClassCastException here and at the cast above.
            return new ActivityCreateBinding((LinearLayout)rootView, activityCreate, fragmentCreateModel, fragmentCreateSelectFragment);
         }
      }
   }
}
