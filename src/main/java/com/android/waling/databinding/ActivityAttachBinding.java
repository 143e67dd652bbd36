/*
 * Inflates the activity_attach layout and keeps typed references to its views, so callers can
 * reach them without repeated lookups. Both inflate overloads lead to bind, which checks the
 * single required child and throws if it is absent; getRoot then returns the same view that bind
 * received.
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

public final class ActivityAttachBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;
   @NonNull
   public final LinearLayout activityAttach;
   @NonNull
   public final FrameLayout fragmentAttachChat;

   private ActivityAttachBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout activityAttach, @NonNull FrameLayout fragmentAttachChat) {
      this.rootView = rootView;
      this.activityAttach = activityAttach;
      this.fragmentAttachChat = fragmentAttachChat;
   }

   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityAttachBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static ActivityAttachBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The third argument is false even when a parent is given. The inflater still takes layout
      // parameters from parent, but attaching is done explicitly below. Passing true here would
      // make inflate return the parent rather than the layout root. A true attachToParent with a
      // null parent fails at addView.
      View root = inflater.inflate(R.layout.activity_attach, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityAttachBinding bind(@NonNull View rootView) {
      // The root itself is exposed as activityAttach, so this field and getRoot return the same
      // LinearLayout instance.
      LinearLayout activityAttach = (LinearLayout)rootView;
      int id = R.id.fragment_attach_chat;
      FrameLayout fragmentAttachChat = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
      if (fragmentAttachChat == null) {
         // getResourceName turns the numeric id into its package:type/name form, so the message
         // names the missing view instead of a raw number.
         String missingId = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      } else {
         return new ActivityAttachBinding((LinearLayout)rootView, activityAttach, fragmentAttachChat);
      }
   }
}
