/*
 * Plays a GIF as a Drawable. The constructor decodes the stream through GifInfoHandle and
 * allocates one ARGB bitmap at the GIF's size. start hands a RenderTask to the executor, which
 * fills frameBitmap off the main thread, and draw stretches that bitmap over the bounds.
 * loopHandler brings redraw requests and loop-end notices back to the main looper, so
 * invalidateSelf and the listeners run there. The drawable and its tasks share state through the
 * public volatile fields, and tests swap executor before start so that no real thread is used.
 */
package gif.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifInfoHandle;

/** A Drawable that plays a GIF animation: its RenderTask draws each frame into frameBitmap. */
public class AnimatedDrawable extends Drawable {

    /** Told the number of each loop of the animation as it ends. */
    public interface AnimationListener {
        void onAnimationCompleted(int loopNumber);
    }

    /**
     * The decoder that the render task advances; its width and height fixed the size of
     * frameBitmap at construction.
     */
    public final GifInfoHandle infoHandle;
    /**
     * One bitmap reused for every frame: each render overwrites its pixels, and draw shows
     * whatever it holds at that moment.
     */
    public final Bitmap frameBitmap;
    /**
     * Copy-on-write lets loopHandler iterate over a snapshot, so adding or removing a listener
     * from any thread during a notice cannot raise ConcurrentModificationException.
     */
    public final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread runs scheduled tasks one at a time in due order. The field is not final so
     * that RenderTaskTest can put its stepping executor in before start.
     */
    public ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    public ScheduledFuture<?> future;
    /**
     * Volatile because the render thread and the main thread both touch these flags.
     * RenderTaskTest expects nextFrameTime back at Long.MIN_VALUE and running false once the last
     * loop is played. It also expects no next frame to be scheduled while paused is set.
     */
    public volatile long nextFrameTime = Long.MIN_VALUE;
    public volatile boolean running;
    public volatile boolean paused;

    /** Message -1 asks for a redraw; any other tells that this loop number ended. */
    public final Handler loopHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == -1) {
            invalidateSelf();
        } else {
            for (AnimationListener listener : listeners) {
                listener.onAnimationCompleted(msg.what);
            }
        }
        // Returning true marks the message handled, so Handler.handleMessage is not called as
        // well.
        return true;
    });

    /**
     * Filtering smooths the frame when it is scaled, for example a 1x1 test frame stretched over
     * large bounds.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AnimatedDrawable(InputStream gif) throws IOException {
        infoHandle = new GifInfoHandle(gif);
        // ARGB_8888 keeps the alpha channel, so transparent GIF pixels stay transparent.
        frameBitmap = Bitmap.createBitmap(infoHandle.getWidth(), infoHandle.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * running is set before the task is scheduled, so the task can never see it false at its first
     * run. The zero delay is the first entry that RenderTaskTest records.
     */
    public void start() {
        running = true;
        future = executor.schedule(new RenderTask(this), 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rectangle takes the whole bitmap, scaled into the bounds.
        canvas.drawBitmap(frameBitmap, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always TRANSLUCENT, because frames can contain transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
