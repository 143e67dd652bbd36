/*
 * Holds typed references to the policy screen's back button, scroll container and two text views,
 * inflated from activity_policy. Callers use either inflate overload or call bind on a view that
 * is already inflated. bind checks four ids in order and throws a NullPointerException naming the
 * first missing one, so a returned binding has every field set.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

public final class ActivityPolicyBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;
   @NonNull
   public final ImageButton btnTopBack;
   @NonNull
   public final ScrollView scrollView;
   @NonNull
   public final TextView tvPolicyContent;
   @NonNull
   public final TextView tvTitle;

   /**
    * The constructor is private, so bind is the only way in and every field is checked for null
    * before it is stored.
    */
   private ActivityPolicyBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnTopBack, @NonNull ScrollView scrollView, @NonNull TextView tvPolicyContent, @NonNull TextView tvTitle) {
      this.rootView = rootView;
      this.btnTopBack = btnTopBack;
      this.scrollView = scrollView;
      this.tvPolicyContent = tvPolicyContent;
      this.tvTitle = tvTitle;
   }

   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityPolicyBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static ActivityPolicyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Passing false keeps the layout root as the return value; parent, if present, only supplies
      // layout params. Attaching happens below, and a null parent with attachToParent true fails
      // at addView.
      View root = inflater.inflate(R.layout.activity_policy, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityPolicyBinding bind(@NonNull View rootView) {
      // Each step reassigns id before its lookup, so the throw at the end reports the exact view
      // that was missing.
      int id = R.id.btnTopBack;
      ImageButton btnTopBack = (ImageButton)ViewBindings.findChildViewById(rootView, id);
      if (btnTopBack != null) {
         id = R.id.scrollView;
         ScrollView scrollView = (ScrollView)ViewBindings.findChildViewById(rootView, id);
         if (scrollView != null) {
            id = R.id.tvPolicyContent;
            TextView tvPolicyContent = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (tvPolicyContent != null) {
               id = R.id.tvTitle;
               TextView tvTitle = (TextView)ViewBindings.findChildViewById(rootView, id);
               if (tvTitle != null) {
                  return new ActivityPolicyBinding((ConstraintLayout)rootView, btnTopBack, scrollView, tvPolicyContent, tvTitle);
               }
            }
         }
      }

      // Reached only when a lookup fails. If only tvTitle is absent, for instance, the message is
      // the fixed prefix followed by tvTitle's full resource name.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
