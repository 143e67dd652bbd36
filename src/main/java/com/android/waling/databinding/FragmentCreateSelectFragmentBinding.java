/*
 * Holds typed references to the views of the fragment_create_select_fragment layout, so callers
 * can reach them without their own lookups. A caller either inflates the layout through one of the
 * two inflate methods, which both end in bind, or passes an already inflated root straight to
 * bind. bind looks up every child id in a fixed order and builds the instance only if all of them
 * are found. Otherwise it throws an exception that names the first absent id. Once built, the
 * object only hands out the views it was given and keeps no other state.
 */
package com.android.waling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.android.waling.R;

/**
 * Every public field is final and is set once in the private constructor. An instance can
 * therefore only come from bind, and each field refers to a view that bind found.
 */
public final class FragmentCreateSelectFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView brightnessCurrentValue;

  @NonNull
  public final SeekBar brightnessSlider;

  @NonNull
  public final ImageButton closeSliderButton;

  @NonNull
  public final LinearLayout colorAdjustmentPanel;

  @NonNull
  public final ImageButton colorWheelButton;

  @NonNull
  public final View divider;

  /**
   * Refers to the same object as rootView, because bind fills it by casting the root rather than
   * by searching for a child.
   */
  @NonNull
  public final ConstraintLayout fragmentCreateSelectFragment;

  @NonNull
  public final TextView hueCurrentValue;

  @NonNull
  public final SeekBar hueSlider;

  @NonNull
  public final RecyclerView materialRecycler;

  @NonNull
  public final LinearLayout primaryTabContainer;

  @NonNull
  public final TextView saturationCurrentValue;

  @NonNull
  public final SeekBar saturationSlider;

  @NonNull
  public final LinearLayout secondaryTabContainer;

  @NonNull
  public final HorizontalScrollView secondaryTabScroll;

  @NonNull
  public final LinearLayout slidersContainer;

  @NonNull
  public final TextView tabClothes;

  @NonNull
  public final TextView tabFace;

  @NonNull
  public final TextView tabHair;

  /**
   * Private, so bind is the only way to create a binding. It stores the arguments as given without
   * checks, relying on bind to have rejected any null.
   */
  private FragmentCreateSelectFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView brightnessCurrentValue, @NonNull SeekBar brightnessSlider,
      @NonNull ImageButton closeSliderButton, @NonNull LinearLayout colorAdjustmentPanel,
      @NonNull ImageButton colorWheelButton, @NonNull View divider,
      @NonNull ConstraintLayout fragmentCreateSelectFragment, @NonNull TextView hueCurrentValue,
      @NonNull SeekBar hueSlider, @NonNull RecyclerView materialRecycler,
      @NonNull LinearLayout primaryTabContainer, @NonNull TextView saturationCurrentValue,
      @NonNull SeekBar saturationSlider, @NonNull LinearLayout secondaryTabContainer,
      @NonNull HorizontalScrollView secondaryTabScroll, @NonNull LinearLayout slidersContainer,
      @NonNull TextView tabClothes, @NonNull TextView tabFace, @NonNull TextView tabHair) {
    this.rootView = rootView;
    this.brightnessCurrentValue = brightnessCurrentValue;
    this.brightnessSlider = brightnessSlider;
    this.closeSliderButton = closeSliderButton;
    this.colorAdjustmentPanel = colorAdjustmentPanel;
    this.colorWheelButton = colorWheelButton;
    this.divider = divider;
    this.fragmentCreateSelectFragment = fragmentCreateSelectFragment;
    this.hueCurrentValue = hueCurrentValue;
    this.hueSlider = hueSlider;
    this.materialRecycler = materialRecycler;
    this.primaryTabContainer = primaryTabContainer;
    this.saturationCurrentValue = saturationCurrentValue;
    this.saturationSlider = saturationSlider;
    this.secondaryTabContainer = secondaryTabContainer;
    this.secondaryTabScroll = secondaryTabScroll;
    this.slidersContainer = slidersContainer;
    this.tabClothes = tabClothes;
    this.tabFace = tabFace;
    this.tabHair = tabHair;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateSelectFragmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateSelectFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters that suit that container, while
    // false keeps the inflater from attaching the root. Attaching is done below, only on request.
    View root = inflater.inflate(R.layout.fragment_create_select_fragment, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the root whether or not it was attached, so a layout that lacks any required
    // view fails here.
    return bind(root);
  }

  @NonNull
  public static FragmentCreateSelectFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Each step sets id before searching, so a break leaves the failing id behind. The order of
    // the steps decides which id is reported when several are absent. For example, if
    // brightness_slider and hue_slider are both missing, the message names brightness_slider.
    missingId: {
      id = R.id.brightness_current_value;
      TextView brightnessCurrentValue = ViewBindings.findChildViewById(rootView, id);
      if (brightnessCurrentValue == null) {
        break missingId;
      }

      id = R.id.brightness_slider;
      SeekBar brightnessSlider = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSlider == null) {
        break missingId;
      }

      id = R.id.close_slider_button;
      ImageButton closeSliderButton = ViewBindings.findChildViewById(rootView, id);
      if (closeSliderButton == null) {
        break missingId;
      }

      id = R.id.color_adjustment_panel;
      LinearLayout colorAdjustmentPanel = ViewBindings.findChildViewById(rootView, id);
      if (colorAdjustmentPanel == null) {
        break missingId;
      }

      id = R.id.color_wheel_button;
      ImageButton colorWheelButton = ViewBindings.findChildViewById(rootView, id);
      if (colorWheelButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The root itself fills this field, so it is neither searched for nor null-checked. The cast
      // throws ClassCastException if the root is not a ConstraintLayout, and it is reached only
      // after the six lookups above have succeeded.
      ConstraintLayout fragmentCreateSelectFragment = (ConstraintLayout) rootView;

      id = R.id.hue_current_value;
      TextView hueCurrentValue = ViewBindings.findChildViewById(rootView, id);
      if (hueCurrentValue == null) {
        break missingId;
      }

      id = R.id.hue_slider;
      SeekBar hueSlider = ViewBindings.findChildViewById(rootView, id);
      if (hueSlider == null) {
        break missingId;
      }

      id = R.id.material_recycler;
      RecyclerView materialRecycler = ViewBindings.findChildViewById(rootView, id);
      if (materialRecycler == null) {
        break missingId;
      }

      id = R.id.primary_tab_container;
      LinearLayout primaryTabContainer = ViewBindings.findChildViewById(rootView, id);
      if (primaryTabContainer == null) {
        break missingId;
      }

      id = R.id.saturation_current_value;
      TextView saturationCurrentValue = ViewBindings.findChildViewById(rootView, id);
      if (saturationCurrentValue == null) {
        break missingId;
      }

      id = R.id.saturation_slider;
      SeekBar saturationSlider = ViewBindings.findChildViewById(rootView, id);
      if (saturationSlider == null) {
        break missingId;
      }

      id = R.id.secondary_tab_container;
      LinearLayout secondaryTabContainer = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTabContainer == null) {
        break missingId;
      }

      id = R.id.secondary_tab_scroll;
      HorizontalScrollView secondaryTabScroll = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTabScroll == null) {
        break missingId;
      }

      id = R.id.sliders_container;
      LinearLayout slidersContainer = ViewBindings.findChildViewById(rootView, id);
      if (slidersContainer == null) {
        break missingId;
      }

      id = R.id.tab_clothes;
      TextView tabClothes = ViewBindings.findChildViewById(rootView, id);
      if (tabClothes == null) {
        break missingId;
      }

      id = R.id.tab_face;
      TextView tabFace = ViewBindings.findChildViewById(rootView, id);
      if (tabFace == null) {
        break missingId;
      }

      id = R.id.tab_hair;
      TextView tabHair = ViewBindings.findChildViewById(rootView, id);
      if (tabHair == null) {
        break missingId;
      }

      // Reached only when all eighteen child lookups returned non-null views.
      return new FragmentCreateSelectFragmentBinding((ConstraintLayout) rootView,
          brightnessCurrentValue, brightnessSlider, closeSliderButton, colorAdjustmentPanel,
          colorWheelButton, divider, fragmentCreateSelectFragment, hueCurrentValue, hueSlider,
          materialRecycler, primaryTabContainer, saturationCurrentValue, saturationSlider,
          secondaryTabContainer, secondaryTabScroll, slidersContainer, tabClothes, tabFace, tabHair);
    }
    // getResourceName turns the numeric id into its package:type/entry form, ending in something
    // like id/hue_slider, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers are not forced to handle it, and no binding is ever
    // returned with a field left unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
