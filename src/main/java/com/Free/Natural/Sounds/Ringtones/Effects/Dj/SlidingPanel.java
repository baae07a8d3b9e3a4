/*
 * A LinearLayout that reads a configurable duration from its XML attributes and loads a fade
 * animation when it is built. An animation listener hides the panel once an animation it is
 * attached to ends. A nested saved-state type carries one int through a Parcel, writing it after
 * the parent's state and reading it back in the same order.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
    private boolean isOpen = false;
    
    private Animation animation = null;
    
    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Reads this view's styled attributes; if duration is not set in XML it falls back to 300,
        // the same value as the field's initial value.
        TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        duration   = sa.getInt(R.styleable.SlidingPanel_duration, 300);

        // The TypedArray must be recycled once its values have been copied out, so the system can
        // reuse it; the duration field keeps its own copy.
        sa.recycle();
        
       this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    Animation.AnimationListener hideListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            // GONE rather than INVISIBLE, so the hidden panel also gives up its space in the
            // layout.
            setVisibility(View.GONE);
        }
        
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            // nothing
        }
        
        @Override
        public void onAnimationStart(Animation animation)
        {
            // nothing
        }
    };
    
    static class SavedState extends BaseSavedState
    {
        int value;
        
        private SavedState(Parcel in)
        {
            super(in);
            // Read after super so the parent's data is consumed first; this order must match
            // writeToParcel exactly or the int is read from the wrong place.
            value = in.readInt();
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            // Written after the parent's state, in the same order the Parcel constructor reads it
            // back.
            out.writeInt(value);
        }
        
        // required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() 
                {
                    public SavedState createFromParcel(Parcel in)
                    {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };
    }
}
