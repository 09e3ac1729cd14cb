/*
 * Shows a help string in a popup next to an anchor view, with an arrow pointing toward the anchor.
 * The constructor inflates the tooltip layout once and keeps the popup, the text view and both
 * arrow views, so show() can then be called with any anchor. show() posts its work to the anchor
 * so that measuring happens after layout. It then decides whether to place the tooltip above or
 * below the anchor from its screen position, and posts the actual display to the main view.
 */
package it.jalrarel.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private final Context mContext;
    private final PopupWindow mWindow;
    private final View mView;
    private final TextView mHelpTextView;
    private final View mUpView;
    private final View mDownView;
    private final View mMainView;

    public Tooltip(final Context context, final View mainView, final String helpString) {
        mContext = context;
        mMainView = mainView;
        mWindow = new PopupWindow(context);
        mView = View.inflate(context, R.layout.tooltip, null);
        mWindow.setContentView(mView);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        mHelpTextView = (TextView) mView.findViewById(R.id.text);
        mHelpTextView.setText(helpString);
        mHelpTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mHelpTextView.setSelected(true);
        mUpView = mView.findViewById(R.id.arrow_up);
        mDownView = mView.findViewById(R.id.arrow_down);
    }

    public void show(final View anchor) {
        // The work is deferred until the anchor has been laid out. Before that, its width, height
        // and screen location can still be zero.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                final int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                        location[1] + anchor.getHeight());

                mView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                mView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                final int rootHeight = mView.getMeasuredHeight();
                final int rootWidth = mView.getMeasuredWidth();
                final Point windowSize = Utility.getWindowSize(mContext);
                final int screenHeight = windowSize.y;
                // Centres the popup on the anchor. For example, an anchor spanning x 100 to 180
                // has its centre at 140, and a tooltip 200 pixels wide then gets x = 40. Nothing
                // keeps x on screen.
                final int x = anchorRect.centerX() - rootWidth / 2;
                int y;

                // With a screen height of 1920, the split is at 960. An anchor whose top is at
                // 1000 gets the tooltip above it with the down arrow, while one at 900 gets it
                // below.
                boolean onTop = anchorRect.top >= screenHeight / 2;

                if (onTop) {
                    y = anchorRect.top - rootHeight;
                    mUpView.setVisibility(View.GONE);
                    mDownView.setVisibility(View.VISIBLE);
                    // The text may use only the space above the anchor's top.
                    mHelpTextView.setMaxHeight(anchorRect.top);
                } else {
                    y = anchorRect.bottom;
                    mUpView.setVisibility(View.VISIBLE);
                    mDownView.setVisibility(View.GONE);
                    mHelpTextView.setMaxHeight(screenHeight - y);
                }
                mWindow.setWidth(LayoutParams.WRAP_CONTENT);
                // Add some margin
                mWindow.setHeight(105 * rootHeight / 100);

                // y is assigned in two branches, so it is not effectively final and cannot be
                // captured by the inner Runnable. This copy can be captured.
                final int windowY = y;

                mMainView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, windowY);
                        mView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.tooltip_anim));
                    }
                });
            }
        });
    }

}
