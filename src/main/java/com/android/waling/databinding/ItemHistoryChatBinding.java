/*
 * Exposes the two text views of the item_history_chat layout, chat_content and role_name, under a
 * LinearLayout root. bind looks them up in that order and returns the binding only when both are
 * present. Otherwise it throws with the resource name of the first one missing. Both inflate
 * methods route through bind, so a binding from either entry point holds both views.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

public final class ItemHistoryChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chatContent;

  @NonNull
  public final TextView roleName;

  private ItemHistoryChatBinding(@NonNull LinearLayout rootView, @NonNull TextView chatContent,
      @NonNull TextView roleName) {
    this.rootView = rootView;
    this.chatContent = chatContent;
    this.roleName = roleName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout parameters for that parent.
    // The attach, if requested, follows as a separate step.
    View root = inflater.inflate(R.layout.item_history_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryChatBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.chat_content;
      TextView chatContent = ViewBindings.findChildViewById(rootView, id);
      if (chatContent == null) {
        break missingId;
      }

      id = R.id.role_name;
      TextView roleName = ViewBindings.findChildViewById(rootView, id);
      if (roleName == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root and throws ClassCastException for any other type.
      return new ItemHistoryChatBinding((LinearLayout) rootView, chatContent, roleName);
    }
    // If only role_name is absent, id holds role_name here, because the chat_content step
    // completed and its id was overwritten.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
