// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.app.ui.MIDletScreen.
package com.lannonia.droidbridge.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannonia.droidbridge.common.util.UIUtils;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The views of a running suite in its activity. The "MIDlet's place" shows one view at a time:
 * the splash view until the suite's display is up, then the MIDlet's display (what MicroEmulator
 * paints, with keys and touches handed back to it), or whatever view setMIDletDisplayable gave.
 * An external view, when set, sits above or below that place at a fixed height.
 * <p>
 * The activity's content is the view in the MIDlet's place itself when there is no external
 * view, otherwise a vertical LinearLayout holding both.
 */
public class MIDletScreen {

    private static View sSplashView;
    private static View sExternalView;
    private static int sExternalHeight;
    private static boolean sExternalAtBottom;
    private static boolean sExternalVisible;

    /** The screen of the running suite, so static setters can re-lay it out. */
    private static MIDletScreen sCurrent;

    private Activity mActivity;
    private View mDisplayable;
    private DisplayView mDisplayView;
    private View mSplashShown;


    /**
     * The MIDlet's display is width x height pixels. With scaleToFit it is stretched over its
     * view keeping its aspect ratio (smoothly with filter); otherwise it is drawn 1:1, centred,
     * unless it is bigger than the view, which shrinks it to fit.
     */
    public MIDletScreen(Activity activity, int width, int height, boolean scaleToFit,
            boolean filter) {
        mActivity = activity;
        mDisplayView = new DisplayView(activity, width, height, scaleToFit, filter);
        sCurrent = this;
    }

    /**
     * Shown in the MIDlet's place from the next suite start until its display is up. Null shows
     * the display at once.
     */
    public static void setSplashView(View v) {
        sSplashView = v;
    }

    /**
     * bottomTop true puts the view below the MIDlet's place, false above it. height is in pixels.
     * visible false keeps the view's place empty (View.GONE). A null view removes it. A running
     * suite's screen is laid out again at once on the main thread, else when that thread gets to
     * it.
     */
    public static void setExternalView(View v, int height, boolean bottomTop, boolean visible) {
        sExternalView = v;
        sExternalHeight = height;
        sExternalAtBottom = bottomTop;
        sExternalVisible = visible;
        final MIDletScreen current = sCurrent;
        if (current != null && current.mDisplayable != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    current.layout();
                }
            });
        }
    }

    /**
     * Shows the view in the MIDlet's place. Must run on the main thread.
     */
    public void setMIDletDisplayable(View view) {
        mDisplayable = view;
        layout();
        view.requestFocus();
    }

    /**
     * The suite is starting: its splash view, when one is set, else its display.
     */
    public void showStart() {
        if (sSplashView != null) {
            mSplashShown = sSplashView;
            setMIDletDisplayable(sSplashView);
        } else {
            setMIDletDisplayable(mDisplayView);
        }
    }

    /**
     * A frame MicroEmulator painted, as ARGB pixels of the display's size; called from any thread.
     * The first one brings the display up in place of the splash view, if that still shows.
     */
    public void postFrame(int[] argb) {
        if (mDisplayView.takeFrame(argb)) {
            UIUtils.post(new Runnable() {
                @Override
                public void run() {
                    mDisplayView.showFrame();
                    if (mSplashShown != null) {
                        if (mDisplayable == mSplashShown && sCurrent == MIDletScreen.this) {
                            setMIDletDisplayable(mDisplayView);
                        }
                        mSplashShown = null;
                    }
                }
            });
        }
    }

    /**
     * Key events that reached the activity instead of the display view (it had no focus) go to the
     * MIDlet too, while its display is in the MIDlet's place.
     */
    public boolean onKey(KeyEvent event) {
        if (mDisplayable != mDisplayView) {
            return false;
        }
        return mDisplayView.dispatchMIDletKey(event);
    }

    /**
     * The suite has ended: static setters no longer lay this screen out.
     */
    public void release() {
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    private void layout() {
        detach(mDisplayable);
        View external = sExternalView;
        if (external == null) {
            mActivity.setContentView(mDisplayable);
        } else {
            detach(external);
            LinearLayout box = new LinearLayout(mActivity);
            box.setOrientation(LinearLayout.VERTICAL);
            external.setVisibility(sExternalVisible ? View.VISIBLE : View.GONE);
            LinearLayout.LayoutParams placeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            LinearLayout.LayoutParams externalParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, sExternalHeight);
            if (sExternalAtBottom) {
                box.addView(mDisplayable, placeParams);
                box.addView(external, externalParams);
            } else {
                box.addView(external, externalParams);
                box.addView(mDisplayable, placeParams);
            }
            mActivity.setContentView(box);
        }
    }

    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    private static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            UIUtils.post(task);
        }
    }

    /**
     * Draws the MIDlet's display and hands keys and touches to the MIDlet's current Displayable.
     */
    private static class DisplayView extends View {

        private final int mWidth;
        private final int mHeight;
        private final boolean mScaleToFit;
        private final Paint mPaint = new Paint();
        private final Rect mDest = new Rect();
        private Bitmap mBitmap;
        /** The newest frame not shown yet, and whether a task to show it is on its way. */
        private int[] mPending;
        private boolean mPosted;

        DisplayView(Context context, int width, int height, boolean scaleToFit, boolean filter) {
            super(context);
            mWidth = width;
            mHeight = height;
            mScaleToFit = scaleToFit;
            mPaint.setFilterBitmap(filter);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        /**
         * Keeps the newest frame; true when a task must be posted to show it.
         */
        synchronized boolean takeFrame(int[] argb) {
            mPending = argb;
            if (mPosted) {
                return false;
            }
            mPosted = true;
            return true;
        }

        void showFrame() {
            int[] frame;
            synchronized (this) {
                frame = mPending;
                mPending = null;
                mPosted = false;
            }
            if (frame == null) {
                return;
            }
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            }
            mBitmap.setPixels(frame, 0, mWidth, 0, 0, mWidth, mHeight);
            invalidate();
        }

        /**
         * What the display leaves of the view is black.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            if (mBitmap != null) {
                placeDisplay();
                canvas.drawBitmap(mBitmap, null, mDest, mPaint);
            }
        }

        /**
         * Where the display sits in this view: stretched keeping its aspect ratio (with
         * scale_to_fit, or when it is bigger than the view), else 1:1; centred either way. A view
         * not laid out yet holds the display at 1:1 at its top left.
         */
        private void placeDisplay() {
            int vw = getWidth();
            int vh = getHeight();
            if (vw <= 0 || vh <= 0) {
                mDest.set(0, 0, mWidth, mHeight);
                return;
            }
            int w = mWidth;
            int h = mHeight;
            if (mScaleToFit || w > vw || h > vh) {
                if ((long) vw * mHeight <= (long) vh * mWidth) {
                    w = vw;
                    h = (int) ((long) mHeight * vw / mWidth);
                } else {
                    h = vh;
                    w = (int) ((long) mWidth * vh / mHeight);
                }
            }
            int left = (vw - w) / 2;
            int top = (vh - h) / 2;
            mDest.set(left, top, left + w, top + h);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return dispatchMIDletKey(event) || super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return dispatchMIDletKey(event) || super.onKeyUp(keyCode, event);
        }

        /**
         * Android keys as MIDP key codes: the d-pad is -1 up, -2 down, -3 left, -4 right and -5
         * FIRE (also ENTER); soft keys are -6 left (SOFT_LEFT, MENU) and -7 right (SOFT_RIGHT,
         * BACK); DEL is -8 (clear); digits, * and # are their characters. Other keys are not the
         * MIDlet's.
         */
        boolean dispatchMIDletKey(KeyEvent event) {
            int key = toMIDPKey(event.getKeyCode());
            if (key == 0) {
                return false;
            }
            DisplayAccess da = currentDisplayAccess();
            if (da == null) {
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() > 0) {
                    da.keyRepeated(key);
                } else {
                    da.keyPressed(key);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                da.keyReleased(key);
            }
            return true;
        }

        private static int toMIDPKey(int keyCode) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                return '0' + (keyCode - KeyEvent.KEYCODE_0);
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_STAR:
                    return '*';
                case KeyEvent.KEYCODE_POUND:
                    return '#';
                case KeyEvent.KEYCODE_DPAD_UP:
                    return -1;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return -2;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return -3;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return -4;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    return -5;
                case KeyEvent.KEYCODE_SOFT_LEFT:
                case KeyEvent.KEYCODE_MENU:
                    return -6;
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                case KeyEvent.KEYCODE_BACK:
                    return -7;
                case KeyEvent.KEYCODE_DEL:
                    return -8;
                default:
                    return 0;
            }
        }

        /**
         * Touches in display coordinates; those outside the display are dropped, but a drag or
         * release is clamped to its edge so the MIDlet sees the gesture end.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            DisplayAccess da = currentDisplayAccess();
            if (da == null) {
                return false;
            }
            placeDisplay();
            int x = (int) ((event.getX() - mDest.left) * mWidth / Math.max(1, mDest.width()));
            int y = (int) ((event.getY() - mDest.top) * mHeight / Math.max(1, mDest.height()));
            boolean inside = x >= 0 && y >= 0 && x < mWidth && y < mHeight;
            x = Math.max(0, Math.min(mWidth - 1, x));
            y = Math.max(0, Math.min(mHeight - 1, y));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!inside) {
                        return false;
                    }
                    da.pointerPressed(x, y);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    da.pointerDragged(x, y);
                    return true;
                case MotionEvent.ACTION_UP:
                    da.pointerReleased(x, y);
                    return true;
                default:
                    return true;
            }
        }

        private static DisplayAccess currentDisplayAccess() {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            return ma == null ? null : ma.getDisplayAccess();
        }
    }
}
