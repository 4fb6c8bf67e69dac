/*
 * Draws a text label that toggles between checked and unchecked on each tap. Unchecked, it shows a
 * gray 5 px border around centered text; checked, it fills with the color given at construction,
 * then draws the border and the text again. On release it runs the registered callback before
 * flipping its own state, which lets a container clear the other buttons first. Measuring sizes it
 * to the text plus padding unless the parent fixes the size.
 */
package com.pelnovex.kuaipin.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelnovex.kuaipin.R;

public class MyButton extends View
{
    private String _text = "";

    private Paint mPaint;
    private int textColor = Color.BLACK;
    private String stoke_color="#b1b0b0";
    private float textSize = 50;
    private boolean _isPress = false;
    private boolean _isChecked = false;

    public MyButton(Context context, String bgColor)
    {
        super(context);
        this.bgColor = bgColor;

		mPaint = new Paint();
        // This padding of 10 left and right and 5 top and bottom feeds both measuring and
        // getRealWidth.
        setPadding(10, 5, 10, 5);
		mPaint.setColor(textColor);
		mPaint.setTextSize(textSize);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

        mPaint_stoke=new Paint();
        mPaint_stoke.setColor(Color.parseColor(stoke_color));
        mPaint_stoke.setAntiAlias(true);
        mPaint_stoke.setDither(true);
    }
    
    /**
     * Reads text, color and size from the MyButton styleable.
     */
    public MyButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
        setPadding(10, 5, 10, 5);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyButton);
		CharSequence s = a.getText(R.styleable.MyButton_mb_text);
	    if (s != null) {
	        _text = s.toString();
	    }
		textColor = a.getColor(R.styleable.MyButton_mb_textColor, Color.BLACK);
		textSize = a.getDimension(R.styleable.MyButton_mb_textSize, 20);

		mPaint.setColor(textColor);
		mPaint.setTextSize(textSize);

		a.recycle();
    }
    private String bgColor;
    private Paint mPaint_stoke;


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Text is drawn first for any non-empty label; in the checked branch drawColor paints over
        // it, so the text is drawn a second time there.
        if(_text!=null&&!_text.equals("")){
		mPaint.setTextSize(textSize);
		mPaint.setColor(textColor);
		            mPaint.setTextAlign(Paint.Align.CENTER);
		            mPaint.setStrokeWidth(0);
		            mPaint.setStyle(Paint.Style.FILL);
             Paint.FontMetrics fm = mPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
    // Places the baseline so the font's top-to-bottom box is centered. Example: height 100, top
    // -40 and bottom 10 give textHeight 50 and y = 100 - 25 - 10 = 65, so the glyph box spans 25
    // to 75.
    float y=getHeight()-(getHeight()-textHeight)/2 - fm.bottom;
    canvas.drawText(_text, getWidth()/2, y, mPaint);}
        if(_isChecked){
		            mPaint.setColor(Color.parseColor("#b1b0b0"));
        mPaint.setStyle(Paint.Style.STROKE);
		            mPaint.setStrokeWidth(5);
        canvas.drawColor(Color.parseColor(bgColor));
        canvas.drawRect(2,2,getWidth()-2,getHeight()-2, mPaint);
        mPaint.setTextSize(textSize);
		mPaint.setColor(textColor);
		            mPaint.setTextAlign(Paint.Align.CENTER);
		            mPaint.setStrokeWidth(0);
		            mPaint.setStyle(Paint.Style.FILL);
             Paint.FontMetrics fm = mPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
    float y=getHeight()-(getHeight()-textHeight)/2 - fm.bottom;
    canvas.drawText(_text, getWidth()/2, y, mPaint);
        }else{
            mPaint.setColor(Color.parseColor("#b1b0b0"));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(5);
            canvas.drawRect(2,2,getWidth()-2,getHeight()-2, mPaint);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	Log.e("JWRadioBtn", "JWRadioBtn_onTouchEvent:" + event.getAction());
    	boolean rt = true;
    	switch (event.getAction()) {
			// Returning true on ACTION_DOWN without calling super keeps this view receiving the
			// rest of the gesture.
			case MotionEvent.ACTION_DOWN: {
				_isPress = true;
				invalidate();
			} return rt;
			case MotionEvent.ACTION_UP: {
				// The callback runs before the toggle, so a callback that unchecks every button
				// still leaves this one checked, because false becomes true.
				if (mCallback != null)
					mCallback.ChangedCheck();

				_isPress = false;
				setChecked(!_isChecked);
			} break;
			case MotionEvent.ACTION_MOVE:
				break;
			// Any other action, such as a cancel, clears the pressed flag and redraws.
			default:
				_isPress = false;
				invalidate();
				break;
		}
    	rt = super.onTouchEvent(event);
        return rt;
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * Example: with text measuring 120 px and no exact size, the width is 120 + 10 + 10 = 140, cut
	 * down to the parent's limit under AT_MOST.
	 */
	private int measureWidth(int measureSpec) {
		int result=0;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.EXACTLY) {
			result = size;
		} else {
			result = (int) mPaint.measureText(_text) + getPaddingLeft()
					+ getPaddingRight();

			if (mode == MeasureSpec.AT_MOST) {
				result = Math.min(result, size);
			}
		}
		return result;
	}

	private int _mAscent;

	private int measureHeight(int measureSpec) {
		int result=0;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		_mAscent = (int) mPaint.ascent();
		if (mode == MeasureSpec.EXACTLY) {
			result = size;
		} else {
			// Ascent is negative, so -ascent + descent gives the full text height; padding adds 5
			// above and 5 below.
			result = (int) (-_mAscent + mPaint.descent()) + getPaddingTop()
					+ getPaddingBottom();

			if (mode == MeasureSpec.AT_MOST) {
				result = Math.min(result, size);
			}
		}
		return result;
	}
    
    public void setChecked(boolean value) {
    	_isChecked = value;
        invalidate();
    }
    public boolean getChecked() {
        return _isChecked;
    }
    /************* properties  **************/
    public void setText(String value){
    	_text = value;
    	invalidate();
    }
    
    public String getText(){
    	return _text;
    }
    
    public void setTextColor(int color) {
    	textColor = color;
    	invalidate();
    }
    
    public int getTextColor() {
    	return textColor;
    }
    
    public void setTextSize(float size) {
    	textSize = size;
    	invalidate();
    }
    
    public float getTextSize() {
    	return textSize;
    }
    
    /************* properties end  **************/

    private int m_id;
	/**
	 * Keeps the id in its own field without calling the View implementation, so getId returns
	 * whatever was set here.
	 */
	@Override
	public void setId(int id) {
		m_id = id;
	}
	@Override
	public int getId() {
		return m_id;
	}
    
	/**
	 * Before layout, getWidth is 0, so the width is estimated from the text bounds plus horizontal
	 * padding; after layout, the laid-out width is returned.
	 */
	public int getRealWidth() {
		int width = 0;
		if (getWidth() == 0) {
			Rect rect = new Rect();
			mPaint.getTextBounds(_text, 0, _text.length(), rect);
			width += rect.width() + getPaddingLeft() + getPaddingRight(); 
		}
		else {
			width += getWidth();
		}
		return width;
	}
	
	/**
	 * Follows the same rule as getRealWidth, using the text bounds height and vertical padding.
	 */
	public int getRealHeight() {
		int height = 0;
		if (getHeight() == 0 ) {
			Rect rect = new Rect();
			mPaint.getTextBounds(_text, 0, _text.length(), rect);
			height += rect.height() + getPaddingTop() + getPaddingBottom();
		}
		else {
			height += getHeight();
		}
		return height;
	}
	
	public interface ChangedCheckCallBack {
		public void ChangedCheck();
	}
	
	/**
	 * Holds one callback only; setting it again replaces the previous one, and when it is null no
	 * callback runs.
	 */
	private ChangedCheckCallBack mCallback;
	
	public void setCallback(ChangedCheckCallBack cb) {
		mCallback = cb;
	}
	
	
}
