/*
 * Checks what the app's own views paint or keep running, using Robolectric with native graphics so
 * that drawing produces real pixels. An activity made in setUp hosts or supplies the context for
 * each view. The draw helper measures, lays out and renders a view into a bitmap so that single
 * pixels can be asserted. The marquee test reads TextView's private marquee through reflection.
 * The divider test builds RecyclerViews whose item view type carries each row's divider flag.
 */
package com.dravolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The jobs of the app's own views: scrim over the insets, a marquee that keeps running, selected dividers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * Kept so that the marquee test can send window focus changes to the activity.
     */
    private ActivityController<Activity> controller;

    private Activity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it has a window that
        // can take content views.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the view to exactly width by height whatever it asks for. Laying it
        // out at the origin makes view coordinates equal to bitmap pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel the view does not paint
        // reads Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimInsetsLayoutsPaintTheInsetStripsOnly() {
        // One factory per scrim layout class, so the same pixel checks run on each. A null insets
        // argument means fitSystemWindows is never called.
        List<BiFunction<AttributeSet, Rect, View>> layouts = Arrays.asList(
                (attrs, insets) -> {
                    ScrimInsetsFrameLayout v = new ScrimInsetsFrameLayout(activity, attrs);
                    if (insets != null) v.fitSystemWindows(insets);
                    return v;
                },
                (attrs, insets) -> {
                    ScrimInsetsLinearLayout v = new ScrimInsetsLinearLayout(activity, attrs);
                    if (insets != null) v.fitSystemWindows(insets);
                    return v;
                },
                (attrs, insets) -> {
                    ScrimInsetsRelativeLayout v = new ScrimInsetsRelativeLayout(activity, attrs);
                    if (insets != null) v.fitSystemWindows(insets);
                    return v;
                });
        for (BiFunction<AttributeSet, Rect, View> layout : layouts) {
            // Sets an opaque red inset foreground, so the painted strips read exactly Color.RED.
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.insetForeground, "#ff0000").build();
            // With a 100 by 200 view and insets of left 10, top 20, right 30 and bottom 40, the
            // strips are y < 20, y >= 160, x < 10 and x >= 70. Each probe below lies in one strip,
            // and (50, 100) lies in none of them.
            Bitmap inset = draw(layout.apply(attrs, new Rect(10, 20, 30, 40)), 100, 200);
            assertEquals(Color.RED, inset.getPixel(50, 10));  // top strip
            assertEquals(Color.RED, inset.getPixel(50, 180)); // bottom strip
            assertEquals(Color.RED, inset.getPixel(5, 100));  // left strip
            assertEquals(Color.RED, inset.getPixel(85, 100)); // right strip
            assertEquals(Color.TRANSPARENT, inset.getPixel(50, 100));

            // With the same foreground but no insets, none of the five probe points may be
            // painted.
            Bitmap none = draw(layout.apply(attrs, null), 100, 200);
            for (int[] p : new int[][] {{50, 10}, {50, 180}, {5, 100}, {85, 100}, {50, 100}}) {
                assertEquals(Color.TRANSPARENT, none.getPixel(p[0], p[1]));
            }
        }
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeRunningWithoutFocus() throws Exception {
        ScrollingTextView view = new ScrollingTextView(activity);
        // A marquee needs a single line, MARQUEE ellipsizing and text wider than the view; the 150
        // px width below ensures the overflow.
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setText("Dravolia radio, now playing a title far too long for the line");
        activity.setContentView(view, new ViewGroup.LayoutParams(150, 40));
        shadowOf(getMainLooper()).idle();
        // TextView starts its marquee only while the view is focused or selected and its window
        // has focus. These checks require the view to report isFocused() as true without actually
        // holding focus.
        assertFalse(view.hasFocus());
        assertTrue(view.isFocused());
        controller.windowFocusChanged(true); // the window gains focus: the marquee starts
        assertTrue(marqueeRunning(view));

        // TextView stops its marquee when it loses focus or its window does. Both are triggered
        // here, and a second of looper time lets any delayed stop happen before the check.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        controller.windowFocusChanged(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.isFocused());
        assertTrue("the marquee stopped", marqueeRunning(view));
    }

    /** TextView keeps its marquee private; a running one is drawn scrolled by onDraw. */
    private static boolean marqueeRunning(TextView view) throws ReflectiveOperationException {
        // Depends on the framework's private field name mMarquee; if that name changed, this would
        // throw rather than return false.
        Field field = TextView.class.getDeclaredField("mMarquee");
        field.setAccessible(true);
        Object marquee = field.get(view);
        // Null means no marquee has been created yet.
        if (marquee == null) {
            return false;
        }
        // The method is looked up on the runtime class of the private marquee object, because its
        // type cannot be named here.
        Method isRunning = marquee.getClass().getDeclaredMethod("isRunning");
        isRunning.setAccessible(true);
        return (Boolean) isRunning.invoke(marquee);
    }

    /** Row of 40 px whose divider is on or off. */
    private static class Row extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerHolder {
        /**
         * Read by SelectiveDividerItemDecoration through DividerHolder to decide whether this row
         * gets a divider.
         */
        private final boolean dividerEnabled;

        Row(View view, boolean dividerEnabled) {
            super(view);
            this.dividerEnabled = dividerEnabled;
        }

        @Override
        public boolean isDividerEnabled() {
            return dividerEnabled;
        }
    }

    /** A list of five 40 px rows (or 80 px columns) that enable their divider where enabled says. */
    private RecyclerView dividedList(int orientation, AttributeSet attrs, boolean[] enabled) {
        // Vertical lists get full-width rows 40 px tall; horizontal lists get full-height columns
        // 80 px wide.
        boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        // Null attrs leave the decoration with its default divider. The same orientation goes to
        // the manager and to the decoration so that they agree.
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, attrs, orientation));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(vertical ? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40)
                        : new RecyclerView.LayoutParams(80, ViewGroup.LayoutParams.MATCH_PARENT));
                // Holders are created per view type, so the flag chosen at creation always matches
                // the row a holder is bound to, even after recycling.
                return new Row(view, viewType == 1);
            }

            @Override
            public int getItemViewType(int position) {
                return enabled[position] ? 1 : 0;
            }

            // There is nothing to bind, because the flag is fixed when the holder is created.
            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return enabled.length;
            }
        });
        return list;
    }

    @Test
    public void selectiveDividerDrawsOnlyForRowsThatEnableIt() {
        // Row 3 is enabled and follows the disabled row 2, so one call can check both cases side
        // by side.
        boolean[] enabled = {true, true, false, true, false};
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        RecyclerView list = dividedList(LinearLayoutManager.VERTICAL, null, enabled);
        // 200 by 600 leaves room for all five 40 px rows and their offsets, so every position is
        // laid out and findViewByPosition finds it.
        Bitmap bitmap = draw(list, 200, 600);
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        View enabledRow = manager.findViewByPosition(3);
        View disabledRow = manager.findViewByPosition(2);
        // An enabled row reserves more than the material padding above itself, and a disabled row
        // reserves nothing.
        assertTrue(manager.getTopDecorationHeight(enabledRow) > padding);
        assertEquals(0, manager.getTopDecorationHeight(disabledRow));
        // The rows are plain Views without backgrounds, so any alpha on the enabled row's first
        // pixel line comes from the divider.
        assertTrue(Color.alpha(bitmap.getPixel(100, enabledRow.getTop())) > 0);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, disabledRow.getTop()));

        // horizontal, with a divider 1 px wide and 24 px tall: a chosen column gets a line exactly as wide as it
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@android:drawable/dark_header").build();
        // Reads the intrinsic width of the drawable named by listDivider; the TypedArray is
        // recycled once that width is taken.
        TypedArray divider = activity.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        int width = divider.getDrawable(0).getIntrinsicWidth();
        divider.recycle();
        assertTrue(width < 24);
        RecyclerView columns = dividedList(LinearLayoutManager.HORIZONTAL, attrs, enabled);
        // 600 by 200 fits five 80 px columns and their offsets, so every column is laid out.
        bitmap = draw(columns, 600, 200);
        manager = columns.getLayoutManager();
        View chosen = manager.findViewByPosition(3);
        View other = manager.findViewByPosition(2);
        assertTrue(manager.getLeftDecorationWidth(chosen) > padding);
        assertEquals(0, manager.getLeftDecorationWidth(other));
        // The last pixel inside the line is at left + width - 1 and the first one outside it is at
        // left + width. With width 1, that is x = left painted and x = left + 1 transparent.
        assertTrue(Color.alpha(bitmap.getPixel(chosen.getLeft() + width - 1, 100)) > 0);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(chosen.getLeft() + width, 100));
        // The disabled column draws nothing at its left edge.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(other.getLeft(), 100));
    }
}
