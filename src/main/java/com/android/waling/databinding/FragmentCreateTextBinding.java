/*
 * Gives typed access to the views of the fragment_create_text layout under a RelativeLayout root.
 * These are two text inputs with their count labels, a back button, a publish button, a title and
 * a scroll container. Both inflate methods create the tree and hand its root to bind. bind finds
 * the eight child views in a fixed order and builds the binding only when every one exists;
 * otherwise it throws with the first absent id.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

public final class FragmentCreateTextBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView descriptionCharCount;

  @NonNull
  public final EditText descriptionEditText;

  @NonNull
  public final TextView nameCharCount;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final Button publishButton;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView titleText;

  /**
   * Private and does no checks, since bind has already confirmed that every argument is non-null.
   */
  private FragmentCreateTextBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton backButton, @NonNull TextView descriptionCharCount,
      @NonNull EditText descriptionEditText, @NonNull TextView nameCharCount,
      @NonNull EditText nameEditText, @NonNull Button publishButton,
      @NonNull ScrollView scrollView, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.descriptionCharCount = descriptionCharCount;
    this.descriptionEditText = descriptionEditText;
    this.nameCharCount = nameCharCount;
    this.nameEditText = nameEditText;
    this.publishButton = publishButton;
    this.scrollView = scrollView;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is inflated with no container layout parameters and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters here. Attaching happens below, and it requires
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_create_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateTextBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Lookups run in the order written, so if both nameEditText and publishButton are missing, the
    // message names nameEditText.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.descriptionCharCount;
      TextView descriptionCharCount = ViewBindings.findChildViewById(rootView, id);
      if (descriptionCharCount == null) {
        break missingId;
      }

      id = R.id.descriptionEditText;
      EditText descriptionEditText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionEditText == null) {
        break missingId;
      }

      id = R.id.nameCharCount;
      TextView nameCharCount = ViewBindings.findChildViewById(rootView, id);
      if (nameCharCount == null) {
        break missingId;
      }

      id = R.id.nameEditText;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.publishButton;
      Button publishButton = ViewBindings.findChildViewById(rootView, id);
      if (publishButton == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed. The cast assumes the root is a
      // RelativeLayout.
      return new FragmentCreateTextBinding((RelativeLayout) rootView, backButton,
          descriptionCharCount, descriptionEditText, nameCharCount, nameEditText, publishButton,
          scrollView, titleText);
    }
    // Converts the numeric id into a resource name ending in something like id/titleText for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
