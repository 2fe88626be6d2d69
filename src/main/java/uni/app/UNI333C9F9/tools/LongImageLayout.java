package uni.app.UNI333C9F9.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plans a long image: the images stacked top to bottom at their own size, left-aligned on a
 * canvas as wide as the widest one.
 */
public final class LongImageLayout {
    private LongImageLayout() {
    }

    public static final class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class Placement {
        public final int left;
        public final int top;

        Placement(int left, int top) {
            this.left = left;
            this.top = top;
        }
    }

    /** One placement per size, in the order of the sizes; error is null unless it failed. */
    public static final class Plan {
        public final int width;
        public final int height;
        public final List<Placement> placements;
        public final String error;

        private Plan(int width, int height, List<Placement> placements, String error) {
            this.width = width;
            this.height = height;
            this.placements = placements;
            this.error = error;
        }

        public boolean isFailure() {
            return error != null;
        }
    }

    /**
     * Fails for an empty list, a size that is not positive, or a canvas of more than maxPixels.
     */
    public static Plan plan(List<Size> sizes, long maxPixels) {
        if (sizes.isEmpty()) {
            return failure("请先选择图片");
        }
        List<Placement> placements = new ArrayList<>();
        long width = 0;
        long height = 0;
        for (Size size : sizes) {
            if (size.width <= 0 || size.height <= 0) {
                return failure("图片尺寸无效");
            }
            placements.add(new Placement(0, (int) height));
            width = Math.max(width, size.width);
            height += size.height;
        }
        if (width * height > maxPixels) {
            return failure("长图尺寸过大");
        }
        return new Plan((int) width, (int) height, placements, null);
    }

    private static Plan failure(String error) {
        return new Plan(0, 0, Collections.emptyList(), error);
    }
}
