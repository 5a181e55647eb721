package com.weltavia.chooseyourpath;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Scroll container that turns single taps into clicks on CYOMAButton children of its one
 * LinearLayout child. The scroll itself is handled by ScrollView as usual.
 */
public class CYOMAScrollView extends ScrollView {

	//Click detector private custom class
	class ClickDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			//Report single taps as handled so onTouchEvent can
			// recognise them as clicks
			return true;
		}
	}
	
	/**
	 * One detector is fed from both onInterceptTouchEvent and onTouchEvent, so a tap is seen even
	 * when a child receives the event.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new ClickDetector());
	
	public CYOMAScrollView( final Context context )
	{
        super( context );
	}

	public CYOMAScrollView( final Context context, final AttributeSet attributeSet )
	{
		super( context, attributeSet );
	}

	public CYOMAScrollView( final Context context, final AttributeSet attributeSet, final int defStyle )
	{
		super( context, attributeSet, defStyle );
	}

	/**
	 * @see android.view.View#measure(int, int)
	 */
	@Override
	protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
	{
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		Window w = ((Activity) getContext()).getWindow();
		WindowManager.LayoutParams lp= w.getAttributes();
		
		if( (lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
		{
			w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
	
	/**
	 * Forwards single taps to the CYOMAButton child under the touch point
	 * @param ev motion event
	 */
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Scrolling is handled first, and its result is returned unchanged whether or not a button
        // click follows.
        boolean result = super.onTouchEvent(ev);

        // on a single tap, look for a button under the touch
        if (gestureDetector.onTouchEvent(ev)) {
            
            // Our button detector
            LinearLayout ll = (LinearLayout) getChildAt(0);
            int totalChildren = ll.getChildCount();
            for (int i=0; i<totalChildren; i++) 
            {
                View v = ll.getChildAt(i);
                // Children are selected by their toString text, and only those children are cast
                // to CYOMAButton.
                if (v.toString().contains("CYOMAButton")) 
                {
                    CYOMAButton b = (CYOMAButton) v;
                    int evy = (int)ev.getY();
                    // The tap's y is in view coordinates, but child bounds are in content
                    // coordinates. For example, with top 600 and scrollY 400, the button starts at
                    // y 200 on screen.
                    int offset = this.getScrollY(); //Get offset of scrollview if scrolling has occurred
                    int buttonbottom = b.getBottom() - offset;
                    int buttontop = b.getTop() - offset;
                    // Only the vertical position is compared; the tap's x is ignored.
                    if (evy <= buttonbottom && evy >= buttontop) // check if over our button bounds.
                    {
                        if (b.performClick()) // this invokes the listener onClick on the button.
                        {
                            // The first button whose click is handled ends the search, so
                            // overlapping buttons never both fire.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

	/**
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent( final MotionEvent ev )
	{
		// The detector only observes here; whether the scroll view takes the gesture is still
		// decided by ScrollView.
		final boolean result = super.onInterceptTouchEvent( ev );
		//Notify gesturedetector of event, but continue ev
		// to CYOMAScroller intended handling
		gestureDetector.onTouchEvent( ev );
		return result;
	}

}
