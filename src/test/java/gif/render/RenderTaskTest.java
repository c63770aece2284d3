/*
 * Tests RenderTask through AnimatedDrawable, using a fixture GIF decoded by the GifInfoHandle
 * stub. A stepping executor runs each scheduled task on the test thread when asked and records its
 * delay. A Drawable.Callback counts redraws, a listener records loop numbers, and idling the main
 * looper delivers loopHandler's messages.
 */
package gif.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RenderTaskTest {

    /** Runs each task that the drawable schedules when the test says, and keeps its delay. */
    static class StepExecutor extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new ArrayList<>();
        /**
         * Only the latest scheduled task is kept, because each render schedules at most one
         * successor.
         */
        Runnable next;

        StepExecutor() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            delays.add(unit.toMillis(delay));
            next = task;
            // null is returned as the future, so AnimatedDrawable.future stays null in these
            // tests.
            return null;
        }

        void step() {
            // next is cleared before the task runs, so a task that schedules its successor leaves
            // that successor in next instead of having it wiped.
            Runnable task = next;
            next = null;
            task.run();
        }
    }

    private final StepExecutor executor = new StepExecutor();
    private final List<Integer> loops = new ArrayList<>();
    private int redraws;
    private AnimatedDrawable drawable;

    @Before
    public void open() throws Exception {
        // three 1x1 frames, red for 50 ms, green for 100 ms, blue for 150 ms, played twice
        drawable = new AnimatedDrawable(getClass().getResourceAsStream("three-frames.gif"));
        // The executor is replaced before start, so no real thread is ever created.
        drawable.executor = executor;
        drawable.listeners.add(loops::add);
        drawable.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { redraws++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
    }

    private void idle() {
        // Advancing the clock by a second also delivers messages posted with a delay of up to one
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playsEachFrameAfterItsDelayAndStopsAfterItsLoops() {
        drawable.start();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int frame = 0; frame < 6; frame++) {
            executor.step();
            idle();
            // frame % 3 wraps the colours, so the fourth render (frame 3) is red again as the
            // second loop begins.
            assertEquals(colours[frame % 3], drawable.frameBitmap.getPixel(0, 0));
            assertEquals(frame + 1, redraws);
        }
        // The leading 0 comes from start; each later delay is the frame just drawn, 50, 100 or 150
        // ms, repeated for each of the two loops. That gives seven entries for six renders.
        assertEquals(List.of(0L, 50L, 100L, 150L, 50L, 100L, 150L), executor.delays);
        assertEquals(List.of(0, 1), loops);

        // The seventh run finds both loops played, so the drawable stops and nothing more is
        // scheduled.
        executor.step();
        assertFalse(drawable.running);
        assertEquals(Long.MIN_VALUE, drawable.nextFrameTime);
        assertNull(executor.next);
    }

    @Test
    public void noNextFrameWhilePausedOrHidden() {
        drawable.start();
        drawable.paused = true;
        executor.step();
        // While paused, a run schedules no successor.
        assertNull(executor.next);

        drawable.paused = false;
        drawable.setVisible(false, false);
        idle();
        // Redraws from earlier steps, including any caused by hiding, are run and then forgotten,
        // so only the next run is counted.
        redraws = 0;
        new RenderTask(drawable).run();
        idle();
        assertNull(executor.next);
        // The paused step drew red, so this run draws green. Hidden, it still renders and keeps
        // running true, but it neither redraws nor schedules a next frame.
        assertEquals(Color.GREEN, drawable.frameBitmap.getPixel(0, 0));
        assertTrue(drawable.running);
        assertEquals(0, redraws);
    }
}
