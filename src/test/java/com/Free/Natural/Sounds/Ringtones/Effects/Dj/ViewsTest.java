/*
 * Robolectric tests for three custom views: the column count that ColumnGridLayoutManager settles
 * on after layout in portrait and landscape and after re-attachment, the title line limit
 * CustomCheckboxPreference sets when bound, and the duration and animation SlidingPanel reads when
 * constructed.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Builds a set-up activity, gives a RecyclerView a manager that starts with 3 columns, makes
     * it the content view, then drains the main looper so the pending layout pass runs before the
     * count is read.
     */
    private ColumnGridLayoutManager attachGrid() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // attached with width 0: the count is set once layout has run
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void gridKeepsTheGivenSpanCountInPortrait() {
        assertEquals(3, attachGrid().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void gridPicksTheClosestColumnWidthInLandscapeOnceLaidOut() {
        final ColumnGridLayoutManager manager = attachGrid();
        // On the 1920dp-wide landscape configuration the test expects 5 columns in place of the 3
        // passed to the constructor.
        assertEquals(5, manager.getSpanCount());
        // attached again, the count is worked out from the given 3 once more, not from 5
        final RecyclerView recyclerView = manager.recyclerViewRef.get();
        final ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The preference layout is inflated from this activity, so the AppCompat theme and the
        // preference overlay are applied first to give it a theme to inflate against.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        activity.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        final ViewGroup parent = new FrameLayout(activity);
        final View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), parent, false);
        final TextView title = view.findViewById(android.R.id.title);
        // Before binding, the inflated title is limited to one line.
        assertEquals(1, title.getMaxLines());
        // Binding through a test view holder must lift the limit to Integer.MAX_VALUE so long
        // titles wrap.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void slidingPanelReadsItsDurationAndLoadsTheFade() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SlidingPanel withDuration = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        final SlidingPanel withoutDuration = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // The panels offer no getter here, so their private fields are read through reflection.
        assertEquals(500, (int) ReflectionHelpers.getField(withDuration, "duration"));
        // With no duration attribute the panel falls back to 300.
        assertEquals(300, (int) ReflectionHelpers.getField(withoutDuration, "duration"));
        assertNotNull(ReflectionHelpers.getField(withoutDuration, "animation"));
    }
}
