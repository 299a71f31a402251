/*
 * Launches Activity000 and exercises the launcher list, store links opened through Market247672
 * under each MarketLinks.store setting, several custom views and the Glide configuration.
 * MarketLinks.store and otherMarketLink are static fields that tests change, so resetStore puts
 * them back after each test. runMarket feeds Market247672 a chosen sublink by giving it a context
 * whose application context returns overridden Resources, then reads the link back from the
 * launcher shadow's next started activity. Once checkActivities(true) is set, only intents with a
 * registered ResolveInfo can be started, which is how the tests imitate a device with no store
 * app.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // Restoring the default store keeps later tests from inheriting a store setting left by an
        // earlier one.
        MarketLinks.store = MarketLinks.PLAY;
        MarketLinks.otherMarketLink = "";
    }

    private Activity000 launch() {
        // setup() takes the activity through create, start, resume and visible, so its list is
        // laid out and its rows exist.
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    @Test
    public void launcherListsAndOpensTheStoreLink() {
        Activity000 launcher = launch();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals("Audio 1", list.getAdapter().getItem(0));
        // The store link comes last.
        int store = list.getAdapter().getCount() - 1;
        assertEquals("Rate this app", list.getAdapter().getItem(store));

        // Clicking the last row must start the store activity that is checked below.
        list.performItemClick(list.getChildAt(store), store, store);

        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.lanrenex.deen", opened.getDataString());
    }

    /** Runs Market247672 with the given sublink and returns the link it opened, or null. */
    private String runMarket(final String sublink) {
        // Only the sublink id returns the given string; every other id falls back to the app's
        // real resources.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market247672_sublink ? sublink : super.getString(id);
            }
        };
        final Activity000 launcher = launch();
        // startActivity goes through this wrapper to the launcher, so the launcher's shadow
        // records the link that was opened.
        Context context = new ContextWrapper(launcher) {
            @Override
            public Context getApplicationContext() {
                // Market247672 reads the sublink through the application context's resources, so
                // the override has to sit here.
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
        new Market247672().runIntent(context);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // null means nothing was started, for example when only a toast was shown.
        return opened == null ? null : opened.getDataString();
    }

    @Test
    public void playLinkForms() {
        // Under the default PLAY store, the sublink is appended to the market scheme unchanged,
        // for both the details form and the dev form.
        assertEquals("market://details?id=a.b", runMarket("details?id=a.b"));
        assertEquals("market://dev?id=7", runMarket("dev?id=7"));

        // With no store app, the web link of each form opens instead.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=a.b")),
                new android.content.pm.ResolveInfo());
        assertEquals("http://play.google.com/store/apps/details?id=a.b", runMarket("details?id=a.b"));
    }

    @Test
    public void playWebLinksByForm() {
        shadowOf(app).checkActivities(true);
        // The dev form maps to a secure web link and the search form to a plain one, as the
        // asserts show.
        for (String web : new String[] {"https://play.google.com/store/apps/dev?id=7",
                "http://play.google.com/store/search?q=deen"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(web)), new android.content.pm.ResolveInfo());
        }
        assertEquals("https://play.google.com/store/apps/dev?id=7", runMarket("dev?id=7"));
        assertEquals("http://play.google.com/store/search?q=deen", runMarket("search?q=deen"));
        // Neither link can be opened: the user is told.
        assertNull(runMarket("details?id=none"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonAndOtherMarkets() {
        MarketLinks.store = MarketLinks.AMAZON;
        // Under AMAZON only the id parameter is kept, so the trailing hl=en is dropped from the
        // link.
        assertEquals("amzn://apps/a.b", runMarket("details?id=a.b&hl=en"));
        // A developer link names no package: a toast, and nothing opens.
        assertNull(runMarket("dev?id=7"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        MarketLinks.store = MarketLinks.OTHER;
        // Under OTHER with an empty otherMarketLink nothing opens. Once a base is set, the package
        // name is appended to it.
        assertNull(runMarket("details?id=a.b"));
        MarketLinks.otherMarketLink = "other://app/";
        assertEquals("other://app/a.b", runMarket("details?id=a.b"));
    }

    /**
     * Builds a view with the given aspectMatch and, when parentId is present, a cap relative to
     * that ancestor. The 200 x 100 drawable gives a 2:1 ratio, so every expected size is half or
     * double the other side.
     */
    private AspectRatioImageView aspectView(String match, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ColorDrawable drawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST specs let the view choose any size up to the offered bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewSizing() {
        AspectRatioImageView byWidth = aspectView("width", null, null);
        measure(byWidth, 300, 1000);
        // Matching by width: width 300 gives 300 * 100 / 200 = 150 for the height.
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = aspectView("height", null, null);
        measure(byHeight, 1000, 50);
        // Matching by height: height 50 gives 50 * 200 / 100 = 100 for the width.
        assertEquals(100, byHeight.getMeasuredWidth());

        AspectRatioImageView both = aspectView("width|height", null, null);
        // With both sides matched inside 300 x 300, the width fills to 300 and the height is 150.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Capped at half the width of the ancestor with the given id.
        AspectRatioImageView capped = aspectView("width", "@id/header_panel", "0.5");
        // The ancestor is a grandparent rather than the direct parent, so the lookup has to walk
        // past inner.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.header_panel);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(app);
        ancestor.addView(inner);
        inner.addView(capped);
        measure(capped, 400, 1000);
        // With a 400 px ancestor and a 0.5 ratio the width is capped at 200, which gives a height
        // of 100.
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void launcherRowIconTintFollowsItsState() {
        ListView list = (ListView) launch().findViewById(android.R.id.list);
        TintableImageView icon = (TintableImageView) list.getChildAt(0).findViewById(R.id.icon);
        // assertEquals relies on PorterDuffColorFilter comparing by its colour and mode.
        assertEquals(new PorterDuffColorFilter(0xFF1B5E20, PorterDuff.Mode.SRC_IN), icon.getColorFilter());

        // Pressing the row changes the icon's drawable state, and the tint filter follows that
        // state.
        list.getChildAt(0).setPressed(true);

        assertEquals(new PorterDuffColorFilter(0xFFFFC107, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    @Test
    public void headerPanelFadesOutOverItsDuration() {
        SlidingPanel header = (SlidingPanel) launch().findViewById(R.id.header_panel);
        // The click starts a 400 ms animation. The panel stays visible until the animation ends.
        header.performClick();
        assertEquals(400, header.getAnimation().getDuration());
        assertEquals(View.VISIBLE, header.getVisibility());

        // 500 ms is past the 400 ms animation, so its end handler has hidden the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheLimitsOnce() {
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout)
                ((ViewGroup) launch().findViewById(android.R.id.content)).getChildAt(0);
        // This canvas reports hardware acceleration and 4096 x 2048 bitmap limits, which onDraw
        // copies into the TextureLimits statics.
        root.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // Once the limits are recorded the layout marks itself as not drawing, so onDraw does not
        // run again.
        assertTrue(root.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity000 launcher = launch();
        DetachingRecyclerView recycler = new DetachingRecyclerView(launcher);
        // A minimal one-item adapter is enough to tell whether the adapter is still attached.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        ViewGroup content = (ViewGroup) launcher.findViewById(android.R.id.content);
        content.addView(recycler);
        assertFalse(recycler.getAdapter() == null);

        // Removing the view detaches it from the window, and the adapter is dropped as part of
        // that.
        content.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideStartsWithTheConfiguration() throws Exception {
        launch();
        // getDecodeFormat is not public, so reflection is needed to read the format of the Glide
        // instance built during launch.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
        // This guards the check above: if PREFER_ARGB_8888 were the default, the first assert
        // would not show that the configuration was applied.
        assertNotEquals(DecodeFormat.DEFAULT, DecodeFormat.PREFER_ARGB_8888);
    }
}
