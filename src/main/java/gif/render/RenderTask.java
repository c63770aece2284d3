/*
 * Renders the next frame of an animated GIF into the drawable's frame bitmap and reschedules
 * itself on the drawable's executor while the drawable is visible, running and not paused. Each
 * native call on the GifInfoHandle is made while holding its lock. The delay returned by rendering
 * sets nextFrameTime, which times both the next run and the end-of-loop message to listeners.
 */
package gif.render;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifInfoHandle;

public class RenderTask extends DrawableTask {

    public RenderTask(AnimatedDrawable drawable) {
        super(drawable);
    }

    @Override
    public void execute() {
        final GifInfoHandle gifInfoHandle = this.drawable.infoHandle;
        final Bitmap frameBuffer = this.drawable.frameBitmap;
        final long nextFrameRenderDuration;
        synchronized (gifInfoHandle) {
            // The result is the wait before the next frame, used both for nextFrameTime and as the
            // reschedule delay.
            nextFrameRenderDuration = GifInfoHandle.renderFrame(gifInfoHandle.gifInfoPtr, frameBuffer);
        }
        if (nextFrameRenderDuration >= 0L) {
            this.drawable.nextFrameTime = SystemClock.uptimeMillis() + nextFrameRenderDuration;
            if (this.drawable.isVisible() && this.drawable.running && !this.drawable.paused) {
                // Any queued copy of this task is removed first, so only one render stays
                // scheduled.
                this.drawable.executor.remove(this);
                this.drawable.future = this.drawable.executor.schedule(this, nextFrameRenderDuration, TimeUnit.MILLISECONDS);
            }
            if (!this.drawable.listeners.isEmpty()) {
                final int currentFrameIndex;
                synchronized (gifInfoHandle) {
                    currentFrameIndex = GifInfoHandle.getCurrentFrameIndex(gifInfoHandle.gifInfoPtr);
                }
                // Listeners are only notified on the last frame of a pass, at the time the next
                // frame is due.
                if (currentFrameIndex == this.drawable.infoHandle.getNumberOfFrames() - 1) {
                    final Handler loopHandler = this.drawable.loopHandler;
                    int loopNumber;
                    synchronized (gifInfoHandle) {
                        loopNumber = GifInfoHandle.getCurrentLoop(gifInfoHandle.gifInfoPtr);
                    }
                    if (loopNumber != 0) {
                        final int loopCount;
                        synchronized (gifInfoHandle) {
                            loopCount = GifInfoHandle.getLoopCount(gifInfoHandle.gifInfoPtr);
                        }
                        // Once the loop reaches the loop count it is reported one lower, e.g. loop
                        // 3 of 3 is sent as 2; loop 0 is sent unchanged.
                        if (loopNumber >= loopCount) {
                            loopNumber--;
                        }
                    }
                    loopHandler.sendEmptyMessageAtTime(loopNumber, this.drawable.nextFrameTime);
                }
            }
        } else {
            // a negative duration stops the animation
            this.drawable.nextFrameTime = Long.MIN_VALUE;
            this.drawable.running = false;
        }
        // Posts a -1 message unless one is already queued, so repeated frames never stack
        // duplicates; time 0 is already past, so it is delivered as soon as possible.
        if (this.drawable.isVisible() && !this.drawable.loopHandler.hasMessages(-1)) {
            this.drawable.loopHandler.sendEmptyMessageAtTime(-1, 0);
        }
    }
}
