/*
 * A relative layout for a notification row with an icon, a title and a message. The three child
 * views are found once inflation finishes, so the setters work only on a view inflated from a
 * layout that has the icon, title and message ids.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BaseNotificationView extends RelativeLayout {
    /**
     * Filled in by onFinishInflate; null until then.
     */
    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;

    public BaseNotificationView(Context context) {
        super(context);
    }

    public BaseNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }

    public void setMessage(CharSequence text) {
        messageView.setText(text);
    }
}
