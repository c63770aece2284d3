/*
 * A base for work on the drawable's executor: run is final and only calls execute, so subclasses
 * put their work in execute and reach the drawable through the field.
 */
package gif.render;

/** A task that the drawable's executor runs for its drawable. */
public abstract class DrawableTask implements Runnable {

    protected final AnimatedDrawable drawable;

    public DrawableTask(AnimatedDrawable drawable) {
        this.drawable = drawable;
    }

    public abstract void execute();

    @Override
    public final void run() {
        execute();
    }
}
