/*
 * Wraps the material_item_image layout: a FrameLayout root holding a CardView and an ImageView,
 * found by the ids materialImageCardView and materialImageView. inflate builds the tree and calls
 * bind. bind finds the card first, then the image, and builds the binding only when both exist. A
 * missing view produces an exception naming its id, and no partial binding is returned.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

public final class MaterialItemImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView materialImageCardView;

  @NonNull
  public final ImageView materialImageView;

  /**
   * Private constructor, reached only from bind after both lookups succeed.
   */
  private MaterialItemImageBinding(@NonNull FrameLayout rootView,
      @NonNull CardView materialImageCardView, @NonNull ImageView materialImageView) {
    this.rootView = rootView;
    this.materialImageCardView = materialImageCardView;
    this.materialImageView = materialImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaterialItemImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaterialItemImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.material_item_image, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaterialItemImageBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      // The lookup searches the whole subtree below the root, so the image view is found whether
      // or not it sits inside the card.
      id = R.id.materialImageCardView;
      CardView materialImageCardView = ViewBindings.findChildViewById(rootView, id);
      if (materialImageCardView == null) {
        break missingId;
      }

      id = R.id.materialImageView;
      ImageView materialImageView = ViewBindings.findChildViewById(rootView, id);
      if (materialImageView == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root and throws ClassCastException for any other type.
      return new MaterialItemImageBinding((FrameLayout) rootView, materialImageCardView,
          materialImageView);
    }
    // getResourceName gives the textual name of the failing id, so the message ends with something
    // like id/materialImageView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
