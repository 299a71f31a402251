/*
 * Fades a LinearLayout out on collapse() and then sets it to GONE so it stops taking layout space.
 * The constructor reads the fade length from XML, loads the fade animation once and attaches the
 * listener that hides the view, so collapse() only has to start it. SavedState parcels one int
 * after the base view state.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  /**
   * Fade length in milliseconds; stays 300 unless the XML attribute overrides it.
   */
  private int duration = 300;

  private boolean collapsed = false;
  private Animation fadeAnimation = null;

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public final void onAnimationEnd(Animation animation) {
      setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
  };

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray ta = context.obtainStyledAttributes(attrs, ViewStyles.StyleableAttrs.SlidingPanel, 0, 0);
    // Index 0 of the styleable array holds the duration, and a missing attribute keeps the 300
    // default.
    duration = ta.getInt(0, duration);
    ta.recycle();
    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    fadeAnimation.setDuration(duration);
    fadeAnimation.setAnimationListener(animationListener);
  }

  /**
   * Fades the panel out; it is hidden once the fade ends.
   */
  public void collapse() {
    // The flag turns repeat calls into no-ops, so a running or finished fade is never restarted;
    // nothing shown resets it.
    if (!collapsed) {
      collapsed = true;
      startAnimation(fadeAnimation);
    }
  }

  static class SavedState extends BaseSavedState {

    public static final Creator<SavedState> CREATOR = new Creator() {
      @Override
      public final Object createFromParcel(Parcel parcel) {
        return new SavedState(parcel, (byte) 0);
      }

      @Override
      public final Object[] newArray(int size) {
        return new SavedState[size];
      }
    };
    int savedValue;

    private SavedState(Parcel parcel) {
      super(parcel);
      // The read order must match writeToParcel: base state first, then the int.
      savedValue = parcel.readInt();
    }

    SavedState(Parcel parcel, byte hashCode) {
      this(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeInt(this.savedValue);
    }
  }

}
