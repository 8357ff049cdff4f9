/*
 * Sizes an image view so that its height follows its width. When the ratio from the heightRatio
 * layout attribute or from setHeightRatio is above zero, measuring sets the height to width times
 * that ratio. Otherwise the usual image view measuring runs.
 */
package nl.melranex.apps.spiro.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import nl.melranex.apps.spirogram.R;

public class DynamicHeightImageView extends AppCompatImageView
{
    /**
     * Height-to-width factor; zero or below keeps ordinary measuring.
     */
    private float mHeightRatio;

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.DynamicHeightImageView, 0, 0);

        try {
            // Defaults to 0 when the attribute is absent, which keeps standard measuring.
            mHeightRatio = typedArray.getFloat(R.styleable.DynamicHeightImageView_heightRatio, 0);
        }
        finally {
            typedArray.recycle();
        }
    }

    /**
     * Only a changed value requests a new layout; setting the same ratio again does nothing.
     */
    public void setHeightRatio(float ratio) {
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    public double getHeightRatio() {
        return mHeightRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if( mHeightRatio > 0.0) {
            // set the image views size
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // The cast truncates, e.g. width 333 and ratio 0.5 give 166.5 and so a height of 166;
            // the width spec's mode is not consulted, only its size.
            int height = (int) (width * mHeightRatio);
            setMeasuredDimension(width, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
