/*
 * Stand-in for android-gif-drawable's GifInfoHandle: the library's decoder is native code built for
 * Android devices alone, which this JVM can't load. This one decodes the GIF with the JDK's
 * javax.imageio reader and plays its frames in turn.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

public class GifInfoHandle {

    /** The handle that the static calls take: the decoded GIF and where its playback stands. */
    public final Playback gifInfoPtr;

    public GifInfoHandle(InputStream stream) throws IOException {
        gifInfoPtr = new Playback(stream);
    }

    public int getWidth() {
        return gifInfoPtr.width;
    }

    public int getHeight() {
        return gifInfoPtr.height;
    }

    public int getNumberOfFrames() {
        return gifInfoPtr.frames.size();
    }

    /** Draws the next frame into the bitmap and returns its delay in ms, or -1 once all loops are played. */
    public static long renderFrame(Playback gif, Bitmap bitmap) {
        if (gif.loopCount != 0 && gif.loop >= gif.loopCount) {
            return -1;
        }
        int last = gif.frames.size() - 1;
        if (gif.index == last) {
            gif.index = 0;
            gif.loop++;
        } else {
            gif.index++;
        }
        if (gif.index == last && gif.loop + 1 == gif.loopCount) {
            gif.loop++;
        }
        bitmap.setPixels(gif.frames.get(gif.index), 0, gif.width, 0, 0, gif.width, gif.height);
        return gif.delays.get(gif.index);
    }

    public static int getCurrentFrameIndex(Playback gif) {
        return gif.index;
    }

    /** The loop being played; once the last frame of the last loop is drawn, the loop count. */
    public static int getCurrentLoop(Playback gif) {
        return gif.loop;
    }

    /** How many times the GIF plays; 0 for ever. */
    public static int getLoopCount(Playback gif) {
        return gif.loopCount;
    }

    public static class Playback {
        final int width;
        final int height;
        final List<int[]> frames = new ArrayList<>();
        final List<Long> delays = new ArrayList<>();
        int loopCount = 1;
        int index = -1;
        int loop;

        Playback(InputStream stream) throws IOException {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(stream));
            IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            width = number(screen, "logicalScreenWidth");
            height = number(screen, "logicalScreenHeight");
            int[] canvas = new int[width * height];
            for (int i = 0, count = reader.getNumImages(true); i < count; i++) {
                Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode place = node(meta, "ImageDescriptor");
                IIOMetadataNode control = node(meta, "GraphicControlExtension");
                IIOMetadataNode application = node(meta, "ApplicationExtension");
                if (application != null && "NETSCAPE".equals(application.getAttribute("applicationID"))) {
                    byte[] data = (byte[]) application.getUserObject();
                    loopCount = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                }
                BufferedImage image = reader.read(i);
                int left = number(place, "imageLeftPosition");
                int top = number(place, "imageTopPosition");
                int right = Math.min(left + image.getWidth(), width);
                int bottom = Math.min(top + image.getHeight(), height);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        int argb = image.getRGB(x - left, y - top);
                        if (argb >>> 24 != 0) {
                            canvas[y * width + x] = argb;
                        }
                    }
                }
                frames.add(canvas.clone());
                delays.add(control == null ? 0L : number(control, "delayTime") * 10L);
                if (control != null && control.getAttribute("disposalMethod").equals("restoreToBackgroundColor")) {
                    for (int y = top; y < bottom; y++) {
                        Arrays.fill(canvas, y * width + left, y * width + right, 0);
                    }
                }
            }
            reader.dispose();
        }

        private static IIOMetadataNode node(Node tree, String name) {
            return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
        }

        private static int number(IIOMetadataNode node, String attribute) {
            return Integer.parseInt(node.getAttribute(attribute));
        }
    }
}
