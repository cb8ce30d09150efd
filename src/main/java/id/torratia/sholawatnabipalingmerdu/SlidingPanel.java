/*
 * A LinearLayout that reads its animation duration from the SlidingPanel XML attribute (300 when
 * unset) and loads the fade animation when it is inflated. SavedState carries one int through a
 * Parcel. The animation listener hides the panel once an animation it is attached to finishes.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean expanded = false;
	private Animation animation = null;

	public SlidingPanel(Context context, AttributeSet attribs) {
		super(context, attribs);

		final TypedArray a = context.obtainStyledAttributes(attribs, R.styleable.SlidingPanel, 0, 0);
		// The recycle call must follow the last read.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();

		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {
		int value = 0;

		SavedState(Parcel in) {
			super(in);
			// Reads the int after the superclass state, in the same order that writeToParcel
			// writes them.
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Android rebuilds this state through the creator when the view is restored.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE also frees the panel's layout space, unlike INVISIBLE.
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};
}
