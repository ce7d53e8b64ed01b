/*
 * Lays out the bitmaps given to setObjectsList evenly on a ring centred in the view, clockwise
 * from the top, then paints a filled circle with a white plus at the centre. onDraw and
 * onTouchEvent both size the button with buttonRadius, so the drawn button and its touch area
 * match.
 */
package lanvivel.commons.clovenetwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the network's pictures on a circle, with an add button ("+") in its middle; a tap on the
 * button goes to the add-button listener.
 */
public class CircularView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<Bitmap> objects = new ArrayList<>();
    private OnClickListener addButtonListener;

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectsList(ArrayList<Bitmap> objects) {
        this.objects = objects;
        invalidate();
    }

    public void setAddButtonClickListner(OnClickListener listener) {
        this.addButtonListener = listener;
    }

    /**
     * An eighth of the shorter side: in a 400 × 300 view the button's radius is 37.5 px.
     */
    private float buttonRadius() {
        return Math.min(getWidth(), getHeight()) / 8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // ring is how far each picture's centre sits from the middle, and size is half a picture's
        // side; in a 400 × 300 view these are 105 and 37.5 px.
        float ring = Math.min(cx, cy) * 0.7f, size = Math.min(cx, cy) * 0.25f;
        for (int i = 0; i < objects.size(); i++) {
            // Subtracting π/2 puts the first picture straight above the centre; with four pictures
            // they sit at top, right, bottom and left.
            double angle = 2 * Math.PI * i / objects.size() - Math.PI / 2;
            float x = cx + (float) (ring * Math.cos(angle)), y = cy + (float) (ring * Math.sin(angle));
            canvas.drawBitmap(objects.get(i), null, new Rect((int) (x - size), (int) (y - size), (int) (x + size), (int) (y + size)), paint);
        }
        paint.setColor(0xFF2E8B57);
        canvas.drawCircle(cx, cy, buttonRadius(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(buttonRadius());
        canvas.drawText("+", cx, cy + buttonRadius() / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        boolean onButton = dx * dx + dy * dy <= buttonRadius() * buttonRadius();
        if (onButton && event.getAction() == MotionEvent.ACTION_UP && addButtonListener != null) {
            addButtonListener.onClick(this);
        }
        // Touches inside the button return true, so the view gets the rest of the gesture up to
        // the ACTION_UP that fires the listener; touches elsewhere are left to the views beneath.
        return onButton;
    }
}
