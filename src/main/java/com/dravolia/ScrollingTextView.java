/*
 * A TextView that always reports itself focused and ignores focus loss, so focus-dependent
 * TextView behaviour such as marquee scrolling keeps running.
 */
package com.dravolia;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
  public ScrollingTextView( Context c, AttributeSet attrs, int defStyle )
  {
    super( c, attrs, defStyle );
  }
  
  public ScrollingTextView( Context c, AttributeSet attrs )
  {
    super( c, attrs );
  }
  
  public ScrollingTextView( Context c )
  {
    super( c );
  }
  
  @Override
  public boolean isFocused()
  {
    // Always answers true, whether or not the view actually holds focus.
    return(true);
  }
  
  @Override
  protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect)
  {
      // Only focus gains reach TextView; losses are dropped so that its focused state is never
      // cleared.
      if ( focused )
      {
        super.onFocusChanged( focused, direction, previouslyFocusedRect );
      }
  }
  
  @Override
  public void onWindowFocusChanged( boolean focused)
  {
      if ( focused )
      {
        super.onWindowFocusChanged( focused );
      }
  }
}
