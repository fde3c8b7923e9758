/*
 * Shows banner slots as pages of an inner ViewPager and turns them on a timer. addSlot keeps the
 * slot list sorted by position, rebuilds the pages and keeps the page on screen. The nextPage
 * runnable, posted on the main-thread handler, advances one page per interval while playing is
 * true. A drag cancels the pending turn and the idle state reschedules it, and every pager event
 * is passed on to the optional pagerChangeListener. shownSlot remembers the slot last reported as
 * on screen, so addSlot reports a change of page only once.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtenor.kxqp.ui.ads.AdSlot;

import java.util.ArrayList;

/**
 * The banner carousel: a ViewPager with one page per AdSlot, ordered by the slots' position,
 * turning to the next page every {@link #interval} ms while it plays.
 */
public class CarouselBanner extends FrameLayout {

    public interface BannerPageListener {
        /** The pages changed (a slot was added or its content replaced). */
        void onPageChanged();
    }

    /**
     * Called after every addSlot; destroy clears it.
     */
    public BannerPageListener pageListener;
    /** Auto-play period in ms. */
    public long interval = 5000;

    private final ViewPager pager;
    private final ArrayList<AdSlot> slots = new ArrayList<AdSlot>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Receives the pager's page events; addSlot also calls its onPageSelected when the slot on
     * screen changes.
     */
    private ViewPager.OnPageChangeListener pagerChangeListener;
    /** Auto-play is on; stopPlay pauses it without turning it off. */
    private boolean playing;
    /**
     * The slot last reported as on screen, set by getSlot with shown true and by addSlot.
     */
    private AdSlot shownSlot;

    /**
     * Wraps with modulo: with 3 slots, page 2 moves to (2 + 1) % 3 = 0. It reposts itself, and
     * stops once playing is off or fewer than two slots remain.
     */
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (playing && slots.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % slots.size(), true);
                handler.postDelayed(this, interval);
            }
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slots.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each slot owns one reused view, and a view can have only one parent, so it is taken
            // off any old parent before it is added here.
            View view = slots.get(position).view;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so an inserted or
            // replaced slot shows at once.
            return POSITION_NONE;
        }
    };

    public CarouselBanner(Context context) {
        this(context, null);
    }

    public CarouselBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pagerChangeListener != null) {
                    pagerChangeListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pagerChangeListener != null) {
                    pagerChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The user's drag holds the carousel; it goes on a full period after the drag.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // A drag cancels the pending turn, so the carousel does not jump under the
                    // finger.
                    handler.removeCallbacks(nextPage);
                } else if (state == ViewPager.SCROLL_STATE_IDLE && playing) {
                    // On idle while playing, the old post is removed first so that only one turn
                    // is pending, then a full interval starts.
                    handler.removeCallbacks(nextPage);
                    handler.postDelayed(nextPage, interval);
                }
                if (pagerChangeListener != null) {
                    pagerChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /**
     * The slot of a page, or null.
     *
     * @param shown the page is the one on screen now
     */
    public AdSlot getSlot(int position, boolean shown) {
        // Out-of-range positions, including -1 or any position on an empty list, give null instead
        // of throwing.
        AdSlot slot = position >= 0 && position < slots.size() ? slots.get(position) : null;
        if (shown) {
            shownSlot = slot;
        }
        return slot;
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public int getCount() {
        return slots.size();
    }

    public void setPagerChangeListener(ViewPager.OnPageChangeListener listener) {
        pagerChangeListener = listener;
    }

    /**
     * Adds the slot's page in position order; a slot already here gets its new view. The page on
     * screen stays on screen. With two pages or more the carousel plays.
     */
    public void addSlot(AdSlot slot) {
        if (slot == null || slot.view == null) {
            return;
        }
        // The slot on screen is taken before the insert, because inserting ahead of it shifts its
        // index.
        AdSlot current = getSlot(pager.getCurrentItem(), false);
        // A slot already in the list keeps its place; only the pages are rebuilt, which picks up
        // its new view.
        if (!slots.contains(slot)) {
            int i = 0;
            // Skips every slot whose position is up to the new one, so equal positions keep
            // insertion order: positions [1, 3, 3] plus a 3 go to index 3, and plus a 2 go to
            // index 1.
            while (i < slots.size() && slots.get(i).position <= slot.position) {
                i++;
            }
            slots.add(i, slot);
        }
        adapter.notifyDataSetChanged();
        if (current != null) {
            // Jumps back to the earlier slot without animation: if it was at index 1 and the new
            // slot went to index 0, the pager moves to 2.
            pager.setCurrentItem(slots.indexOf(current), false);
        }
        int item = pager.getCurrentItem();
        // For the first slot added, the item is 0 and shownSlot was null, so the listener hears
        // onPageSelected(0).
        if (getSlot(item, false) != shownSlot) {
            shownSlot = getSlot(item, false);
            if (pagerChangeListener != null) {
                pagerChangeListener.onPageSelected(item);
            }
        }
        // The second slot starts play; a paused carousel (playing still true) is not restarted
        // here.
        if (slots.size() > 1 && !playing) {
            startPlay(interval, "addSlot");
        }
        if (pageListener != null) {
            pageListener.onPageChanged();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Plays on from the next page after delay ms. */
    public void startPlay(long delay, String reason) {
        // With fewer than two slots there is nothing to turn to, and playing keeps its value.
        if (slots.size() < 2) {
            return;
        }
        playing = true;
        // Removing first keeps a single pending turn even when startPlay is called twice.
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, delay);
    }

    /** Pauses auto-play (isPlaying stays true, so startPlay resumes it). */
    public void stopPlay() {
        handler.removeCallbacks(nextPage);
    }

    /** Turns auto-play off. */
    public void stop() {
        playing = false;
        handler.removeCallbacks(nextPage);
    }

    public void destroy() {
        stop();
        slots.clear();
        shownSlot = null;
        // Rebuilding with an empty list makes the pager drop the slot views.
        adapter.notifyDataSetChanged();
        pageListener = null;
        pagerChangeListener = null;
    }
}
