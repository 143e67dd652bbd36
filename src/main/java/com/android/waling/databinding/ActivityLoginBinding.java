/*
 * Gives typed access to the login screen's views: two buttons, two guidelines and three text views
 * under a ConstraintLayout root. inflate builds the tree from activity_login and passes it to
 * bind. bind tries the seven ids in a fixed order, each lookup nested inside the success of the
 * one before, and only the innermost branch constructs the binding. Any miss drops out to a single
 * throw that names the id last assigned.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

public final class ActivityLoginBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;
   @NonNull
   public final AppCompatButton btnQQLogin;
   @NonNull
   public final AppCompatButton btnWeChatLogin;
   @NonNull
   public final Guideline guidelineMiddle;
   @NonNull
   public final Guideline guidelineTopThird;
   @NonNull
   public final TextView tvAutoRegister;
   @NonNull
   public final TextView tvDisclaimer;
   @NonNull
   public final TextView tvSlogan;

   /**
    * The constructor is private, so instances come only from bind, which guarantees every field is
    * non-null.
    */
   private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton btnQQLogin, @NonNull AppCompatButton btnWeChatLogin, @NonNull Guideline guidelineMiddle, @NonNull Guideline guidelineTopThird, @NonNull TextView tvAutoRegister, @NonNull TextView tvDisclaimer, @NonNull TextView tvSlogan) {
      this.rootView = rootView;
      this.btnQQLogin = btnQQLogin;
      this.btnWeChatLogin = btnWeChatLogin;
      this.guidelineMiddle = guidelineMiddle;
      this.guidelineTopThird = guidelineTopThird;
      this.tvAutoRegister = tvAutoRegister;
      this.tvDisclaimer = tvDisclaimer;
      this.tvSlogan = tvSlogan;
   }

   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflating with attachToParent false keeps the layout root as the return value, while
      // parent still supplies layout params. The explicit addView below needs a non-null parent
      // whenever attachToParent is true.
      View root = inflater.inflate(R.layout.activity_login, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityLoginBinding bind(@NonNull View rootView) {
      // id always holds the id of the lookup currently being tried, which keeps the shared error
      // path at the end accurate. For example, if btnQQLogin and btnWeChatLogin are found but
      // guideline_middle is not, id still equals R.id.guideline_middle when control reaches the
      // throw.
      int id = R.id.btnQQLogin;
      AppCompatButton btnQQLogin = (AppCompatButton)ViewBindings.findChildViewById(rootView, id);
      if (btnQQLogin != null) {
         id = R.id.btnWeChatLogin;
         AppCompatButton btnWeChatLogin = (AppCompatButton)ViewBindings.findChildViewById(rootView, id);
         if (btnWeChatLogin != null) {
            id = R.id.guideline_middle;
            Guideline guidelineMiddle = (Guideline)ViewBindings.findChildViewById(rootView, id);
            if (guidelineMiddle != null) {
               id = R.id.guideline_top_third;
               Guideline guidelineTopThird = (Guideline)ViewBindings.findChildViewById(rootView, id);
               if (guidelineTopThird != null) {
                  id = R.id.tvAutoRegister;
                  TextView tvAutoRegister = (TextView)ViewBindings.findChildViewById(rootView, id);
                  if (tvAutoRegister != null) {
                     id = R.id.tvDisclaimer;
                     TextView tvDisclaimer = (TextView)ViewBindings.findChildViewById(rootView, id);
                     if (tvDisclaimer != null) {
                        id = R.id.tvSlogan;
                        TextView tvSlogan = (TextView)ViewBindings.findChildViewById(rootView, id);
                        if (tvSlogan != null) {
                           // The cast assumes the layout root is a ConstraintLayout; a different
                           // root type would throw ClassCastException here.
                           return new ActivityLoginBinding((ConstraintLayout)rootView, btnQQLogin, btnWeChatLogin, guidelineMiddle, guidelineTopThird, tvAutoRegister, tvDisclaimer, tvSlogan);
                        }
                     }
                  }
               }
            }
         }
      }

      // Reached only when some lookup returned null, because the success path returns from the
      // innermost branch.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
