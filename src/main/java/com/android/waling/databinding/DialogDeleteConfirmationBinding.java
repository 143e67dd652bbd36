/*
 * Wraps the delete-confirmation dialog layout with typed fields for its cancel button, confirm
 * button and message text. inflate builds the view hierarchy from dialog_delete_confirmation, and
 * bind resolves the three children in order, so a successful result always carries all three. The
 * first id that cannot be found aborts with a NullPointerException naming it. getRoot returns the
 * LinearLayout at the root of the layout.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

public final class DialogDeleteConfirmationBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;
   @NonNull
   public final Button cancelButton;
   @NonNull
   public final Button confirmButton;
   @NonNull
   public final TextView deleteConfirmationText;

   private DialogDeleteConfirmationBinding(@NonNull LinearLayout rootView, @NonNull Button cancelButton, @NonNull Button confirmButton, @NonNull TextView deleteConfirmationText) {
      this.rootView = rootView;
      this.cancelButton = cancelButton;
      this.confirmButton = confirmButton;
      this.deleteConfirmationText = deleteConfirmationText;
   }

   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static DialogDeleteConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
      // With no parent, the root's XML layout params are not applied during inflation. The caller
      // must attach the returned root itself, for instance as a dialog's content.
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static DialogDeleteConfirmationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.dialog_delete_confirmation, parent, false);
      if (attachToParent) {
         // This runs only when attachToParent is true and needs a non-null parent; the binding is
         // still built from root, not from parent.
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static DialogDeleteConfirmationBinding bind(@NonNull View rootView) {
      // id tracks the lookup in progress, so the shared throw below names whichever of the three
      // views is missing.
      int id = R.id.cancelButton;
      Button cancelButton = (Button)ViewBindings.findChildViewById(rootView, id);
      if (cancelButton != null) {
         id = R.id.confirmButton;
         Button confirmButton = (Button)ViewBindings.findChildViewById(rootView, id);
         if (confirmButton != null) {
            id = R.id.deleteConfirmationText;
            TextView deleteConfirmationText = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (deleteConfirmationText != null) {
               // The cast assumes the layout's root is a LinearLayout; otherwise
               // ClassCastException is thrown here.
               return new DialogDeleteConfirmationBinding((LinearLayout)rootView, cancelButton, confirmButton, deleteConfirmationText);
            }
         }
      }

      // Control gets here only after a failed lookup, since the complete path returns inside the
      // nested checks.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
