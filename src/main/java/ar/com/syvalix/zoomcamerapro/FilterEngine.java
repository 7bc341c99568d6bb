/*
 * Draws an optional colour or texture filter and then an optional border over a camera frame's
 * canvas. apply maps the filter and border numbers, which are also indexes into the name arrays in
 * Filters and Borders, to helpers. The helpers paint full-frame rectangles, centred radial
 * gradients or stroked frames. Every helper bends its colours' alpha by opacity with the same
 * power curve. The two texture helpers share one decoded bitmap and shader held in static fields,
 * and every helper replaces the shared static Paint.
 */
package ar.com.syvalix.zoomcamerapro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public class FilterEngine {

    /**
     * Last decoded texture with opacity already applied; it is replaced only when the requested
     * resource id or opacity differs from the cached one.
     */
    private static Bitmap bitmap;
    /**
     * Rebuilt on every circleColorFilter call; nothing reads it back later.
     */
    private static RadialGradient radialGradient;
    /**
     * Shared by all helpers; each helper assigns a fresh Paint before drawing, so no settings
     * carry over from an earlier call.
     */
    private static Paint paint;
    private static BitmapShader bitmapShader;
    private static int bitmapId;
    /**
     * Compared with != as an exact float, so any change in opacity, however small, decodes the
     * texture again.
     */
    private static float bitmapOpacity;


    /**
     * Each constant equals the index of its name in filters, so a new filter needs its constant,
     * its array entry at that same position, and a case in apply.
     */
    public static class Filters {
        public static final int RED = 0,
                GREEN = 1,
                BLUE = 2,
                SEPIA = 3,
                OLD = 4,
                OLD_VIGNETTE = 5,
                DREAM = 6,
                OLD_DREAM = 7,
                PAPER = 8,
                SNOW = 9,
                CYAN = 10,
                VIOLET = 11,
                ORANGE = 12,
                VIGNETTE = 13,
                STRONG_VIGNETTE = 14,
                RED_VIGNETTE = 15,
                SEPIA_VIGNETTE = 16,
                RAIN = 17,
                JAIL = 18,
                FENCE = 19;


        public static final int[] filters = {R.string.red,
                R.string.green,
                R.string.blue,
                R.string.sepia,
                R.string.old,
                R.string.old_vignette,
                R.string.dream,
                R.string.old_dream,
                R.string.paper,
                R.string.snow,
                R.string.cyan,
                R.string.violet,
                R.string.orange,
                R.string.vignette,
                R.string.strong_vignette,
                R.string.red_vignette,
                R.string.sepia_vignette,
                R.string.rain,
                R.string.jail,
                R.string.fence};


        public static final int count() {
            return filters.length;
        }

        /**
         * -1 maps to the off label; any other value outside 0 to count()-1 throws
         * ArrayIndexOutOfBoundsException, and null throws NullPointerException when it is unboxed
         * for the comparison.
         */
        public static final int nameId(Integer i) {
            return i == -1 ? R.string.off : filters[i];
        }
    }

    /**
     * Same layout as Filters: each constant is the index of its name in borders, and apply needs a
     * matching case.
     */
    public static class Borders {

        public static final int SIMPLE_BLACK = 0,
                SIMPLE_GRAY = 1,
                SIMPLE_WHITE = 2,
                SIMPLE_RED = 3,
                SIMPLE_SEPIA = 4,
                SIMPLE_BLACK_ROUND = 5,
                SIMPLE_GRAY_ROUND = 6,
                SIMPLE_WHITE_ROUND = 7,
                SIMPLE_RED_ROUND = 8,
                SIMPLE_SEPIA_ROUND = 9,
                STRIPPED = 10,
                PAPER = 11,
                WALL = 12,
                WOOD = 13,
                STONE = 14,
                DARK_STONE = 15,
                SPONGE = 16,
                MOSQUITO_NET = 17,
                DOUBLE_BLACK = 18,
                DOUBLE_GRAY = 19,
                DOUBLE_WHITE = 20,
                DOUBLE_BLACK_ROUND = 21,
                DOUBLE_GRAY_ROUND = 22,
                DOUBLE_WHITE_ROUND = 23,
                HEART = 24,
                DIAMOND = 25,
                STEEL = 26;


        public static final int[] borders = {R.string.simple_black,
                R.string.simple_gray,
                R.string.simple_white,
                R.string.simple_red,
                R.string.simple_sepia,
                R.string.simple_black_round,
                R.string.simple_gray_round,
                R.string.simple_white_round,
                R.string.simple_red_round,
                R.string.simple_sepia_round,
                R.string.stripped,
                R.string.paper,
                R.string.wall,
                R.string.wood,
                R.string.stone,
                R.string.dark_stone,
                R.string.sponge,
                R.string.mosquito_net,
                R.string.double_black,
                R.string.double_gray,
                R.string.double_white,
                R.string.double_black_round,
                R.string.double_gray_round,
                R.string.double_white_round,
                R.string.heart,
                R.string.diamond,
                R.string.steel};

        public static final int count() {
            return borders.length;
        }

        /**
         * -1 gives the off label; other out-of-range values throw, and null fails on unboxing.
         */
        public static final int nameId(Integer i) {
            return i == -1 ? R.string.off : borders[i];
        }
    }

    /**
     * The filter is drawn before the border so the border covers the filter at the frame edges. A
     * null argument, or any number with no case such as -1, draws nothing for that part. context
     * is only used to decode textures.
     */
    public static void apply(Canvas canvas, Context context, int width, int height, Integer filter, Integer border, float opacity) {
        if (filter != null) {
            switch (filter) {
                case Filters.BLUE:
                    // Alpha 0x33 is 51, about 20%. At opacity 0.5 it becomes 255 × (51/255)^0.5 ≈
                    // 114, and at opacity 2 it becomes about 10.
                    plainColorFilter(canvas, width, height, 0x330000ff, opacity);
                    break;
                case Filters.GREEN:
                    plainColorFilter(canvas, width, height, 0x3300ff00, opacity);
                    break;
                case Filters.RED:
                    plainColorFilter(canvas, width, height, 0x33ff0000, opacity);
                    break;
                case Filters.SEPIA:
                    plainColorFilter(canvas, width, height, 0x33704214, opacity);
                    break;
                case Filters.CYAN:
                    plainColorFilter(canvas, width, height, 0x3300ffff, opacity);
                    break;
                case Filters.VIOLET:
                    plainColorFilter(canvas, width, height, 0x33ff00ff, opacity);
                    break;
                case Filters.ORANGE:
                    plainColorFilter(canvas, width, height, 0x33ff9900, opacity);
                    break;
                case Filters.PAPER:

                    textureFilter(canvas, context, width, height, R.drawable.filter_paper, true, 1, opacity);
                    break;
                case Filters.SNOW:
                    textureFilter(canvas, context, width, height, R.drawable.filter_snow, false, 3, opacity);
                    break;
                case Filters.RAIN:
                    textureFilter(canvas, context, width, height, R.drawable.filter_rain, false, 1, opacity);
                    break;
                case Filters.OLD:
                    textureFilter(canvas, context, width, height, R.drawable.filter_old, false, 1, opacity);
                    // The old texture goes down first, then a two-stop gradient runs from the
                    // first colour at the centre to the second at the radius.
                    circleColorFilter(canvas, width, height, new int[]{0x26ffff00, 0x2aff00ff}, opacity);
                    break;
                case Filters.OLD_VIGNETTE:
                    textureFilter(canvas, context, width, height, R.drawable.filter_old, false, 1, opacity);
                    // The nine stops are spread evenly from 0 to 1, and the first six are equal.
                    // The tint therefore stays flat out to 5/8 of the radius and only darkens over
                    // the outer part.
                    circleColorFilter(canvas, width, height, new int[]{0x22777700, 0x22777700, 0x22777700, 0x22777700, 0x22777700, 0x22777700, 0x39666600, 0x55444400, 0x77000000}, opacity);
                    break;
                case Filters.DREAM:
                    circleColorFilter(canvas, width, height, new int[]{0x00ffffff, 0x09ffffff, 0x20ffffff, 0x36ffffff, 0x66ffffff, 0x88ffffff}, opacity);
                    break;
                case Filters.OLD_DREAM:
                    textureFilter(canvas, context, width, height, R.drawable.filter_old, false, 1, opacity);
                    circleColorFilter(canvas, width, height, new int[]{0x06ffff99, 0x09ffff99, 0x20ffff99, 0x36ffff99, 0x60ffff99, 0x77ffff99}, opacity);
                    break;
                case Filters.VIGNETTE:
                    circleColorFilter(canvas, width, height, new int[]{0x00000000, 0x00000000, 0x00000000, 0x03000000, 0x09000000, 0x20000000, 0x36000000, 0x66000000, 0x88000000}, opacity);
                    break;
                case Filters.STRONG_VIGNETTE:
                    // The last stop has alpha 0xff, which the power curve keeps at 255 for every
                    // opacity, so everything beyond the radius is solid black.
                    circleColorFilter(canvas, width, height, new int[]{0x00000000, 0x02000000, 0x04000000, 0x06000000, 0x11000000, 0x55000000, 0xff000000}, opacity);
                    break;
                case Filters.RED_VIGNETTE:
                    circleColorFilter(canvas, width, height, new int[]{0x00ee0000, 0x00ee0000, 0x01ee0000, 0x04ee0000, 0x11ee0000, 0x22ee0000, 0x39ee0000, 0x55ee0000, 0x88ee0000}, opacity);
                    break;
                case Filters.SEPIA_VIGNETTE:
                    textureFilter(canvas, context, width, height, R.drawable.filter_old, false, 1, opacity);
                    circleColorFilter(canvas, width, height, new int[]{0x22704214, 0x22704214, 0x22704214, 0x22704214, 0x22704214, 0x22704214, 0x39704214, 0x55704214, 0x88704214}, opacity);
                    break;
                case Filters.JAIL:
                    // rows 5 makes each tile height/5 pixels tall, so the pattern repeats five
                    // times down the frame.
                    textureFilter(canvas, context, width, height, R.drawable.filter_jail, false, 5, opacity);
                    break;
                case Filters.FENCE:
                    textureFilter(canvas, context, width, height, R.drawable.filter_fence, false, 7, opacity);
                    break;
            }
        }
        if (border != null) {
            switch (border) {
                case Borders.SIMPLE_BLACK:
                    // These colours have alpha 0xff, and (255/255)^opacity is 1, so the plain
                    // borders stay fully opaque whatever the opacity.
                    simpleBorder(canvas, width, height, 0xff000000, false, opacity);
                    break;
                case Borders.SIMPLE_WHITE:
                    simpleBorder(canvas, width, height, 0xfff6f6f6, false, opacity);
                    break;
                case Borders.SIMPLE_GRAY:
                    simpleBorder(canvas, width, height, 0xff444444, false, opacity);
                    break;
                case Borders.SIMPLE_RED:
                    simpleBorder(canvas, width, height, 0xffff0000, false, opacity);
                    break;
                case Borders.SIMPLE_SEPIA:
                    simpleBorder(canvas, width, height, 0xff704214, false, opacity);
                    break;
                case Borders.SIMPLE_BLACK_ROUND:
                    simpleBorder(canvas, width, height, 0xff000000, true, opacity);
                    break;
                case Borders.SIMPLE_WHITE_ROUND:
                    simpleBorder(canvas, width, height, 0xfff6f6f6, true, opacity);
                    break;
                case Borders.SIMPLE_GRAY_ROUND:
                    simpleBorder(canvas, width, height, 0xff444444, true, opacity);
                    break;
                case Borders.SIMPLE_RED_ROUND:
                    simpleBorder(canvas, width, height, 0xffff0000, true, opacity);
                    break;
                case Borders.SIMPLE_SEPIA_ROUND:
                    simpleBorder(canvas, width, height, 0xff704214, true, opacity);
                    break;
                case Borders.STRIPPED:
                    // Each textureBorder call here passes round as true; only the mirror flag
                    // differs between textures.
                    textureBorder(canvas, context, width, height, R.drawable.texture_stripped, true, false, opacity);
                    break;
                case Borders.PAPER:
                    textureBorder(canvas, context, width, height, R.drawable.texture_paper, true, true, opacity);
                    break;
                case Borders.WALL:
                    textureBorder(canvas, context, width, height, R.drawable.texture_wall, true, true, opacity);
                    break;
                case Borders.WOOD:
                    textureBorder(canvas, context, width, height, R.drawable.texture_wood, true, false, opacity);
                    break;
                case Borders.STONE:
                    textureBorder(canvas, context, width, height, R.drawable.texture_stone, true, true, opacity);
                    break;
                case Borders.DARK_STONE:
                    textureBorder(canvas, context, width, height, R.drawable.texture_dark_stone, true, true, opacity);
                    break;
                case Borders.SPONGE:
                    textureBorder(canvas, context, width, height, R.drawable.texture_sponge, true, true, opacity);
                    break;
                case Borders.MOSQUITO_NET:
                    textureBorder(canvas, context, width, height, R.drawable.texture_mosquito_net, true, true, opacity);
                    break;
                case Borders.DOUBLE_BLACK:
                    // The outer band is opaque and the inner band has alpha 0x66, so only the
                    // inner band responds to opacity.
                    doubleBorder(canvas, width, height, 0xff000000, 0x66000000, false, opacity);
                    break;
                case Borders.DOUBLE_WHITE:
                    doubleBorder(canvas, width, height, 0xfff6f6f6, 0x66f6f6f6, false, opacity);
                    break;
                case Borders.DOUBLE_GRAY:
                    doubleBorder(canvas, width, height, 0xff444444, 0x66444444, false, opacity);
                    break;
                case Borders.DOUBLE_BLACK_ROUND:
                    doubleBorder(canvas, width, height, 0xff000000, 0x66000000, true, opacity);
                    break;
                case Borders.DOUBLE_WHITE_ROUND:
                    doubleBorder(canvas, width, height, 0xfff6f6f6, 0x66f6f6f6, true, opacity);
                    break;
                case Borders.DOUBLE_GRAY_ROUND:
                    doubleBorder(canvas, width, height, 0xff444444, 0x66444444, true, opacity);
                    break;
                case Borders.HEART:
                    textureBorder(canvas, context, width, height, R.drawable.texture_heart, true, false, opacity);
                    break;
                case Borders.DIAMOND:
                    textureBorder(canvas, context, width, height, R.drawable.texture_diamond, true, false, opacity);
                    break;
                case Borders.STEEL:
                    textureBorder(canvas, context, width, height, R.drawable.texture_steel, true, false, opacity);
                    break;

            }
        }
    }

    private static void textureFilter(Canvas canvas, Context context, int width, int height, int drawableId, boolean mirror, int rows, float opacity) {

        try {
            paint = new Paint();
            // The decoded bitmap, with the opacity applied, and its shader are cached in static
            // fields keyed by resource id and opacity, and the cache is shared with textureBorder.
            // When a texture filter and a texture border are both active, each apply() decodes
            // both images again. bitmapId starts at 0, so the first call always decodes. The
            // mirror flag only takes effect on a fresh decode, so a resource must always be used
            // with the same tile mode.
            if (bitmapId != drawableId || bitmapOpacity != opacity) {
                bitmap = withOpacity(BitmapFactory.decodeResource(context.getResources(), drawableId), opacity);
                bitmapId = drawableId;
                bitmapOpacity = opacity;
                // MIRROR flips alternate tiles, so neighbouring tiles meet edge to edge; REPEAT
                // copies the tile unchanged.
                if (mirror)
                    bitmapShader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                else
                    bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            Matrix matrix = new Matrix();
            // Scales one tile to height / rows pixels, so the texture repeats rows times
            // down the frame. For example, height 1200, rows 3 and a 400 px bitmap give 1200 /
            // 3 / 400 = 1.0, which is native size with three rows.
            matrix.preScale((float) height / rows / bitmap.getHeight(), (float) height / rows / bitmap.getHeight());
            bitmapShader.setLocalMatrix(matrix);

            paint.setShader(bitmapShader);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            // Covers the whole frame. The picture shows through wherever the texture pixels are
            // transparent.
            canvas.drawRect(0, 0, width, height, paint);
        } catch (Exception | OutOfMemoryError e) {
            //just no filter
        }

    }

    // Raises each pixel's alpha to the power of opacity, as plainColorFilter does with its colour.
    private static Bitmap withOpacity(Bitmap texture, float opacity) {
        // Copies every pixel into an int array of width × height entries; large textures can raise
        // OutOfMemoryError, which both callers catch.
        int width = texture.getWidth(), height = texture.getHeight();
        int[] pixels = new int[width * height];
        texture.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // For example, alpha 128 at opacity 2 gives 255 × (128/255)^2 ≈ 64. Opacity below 1
            // raises alpha and opacity above 1 lowers it. At opacity 0 every pixel turns opaque,
            // since Math.pow(0, 0) is 1.
            int alpha = (int) (255 * Math.pow((double) Color.alpha(pixels[i]) / 255, opacity));
            pixels[i] = Color.argb(alpha, Color.red(pixels[i]), Color.green(pixels[i]), Color.blue(pixels[i]));
        }
        // Builds a new ARGB_8888 bitmap from the adjusted pixels; the decoded source bitmap is not
        // drawn from again.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static void plainColorFilter(Canvas canvas, int width, int height, int color, float opacity) {
        paint = new Paint();
        paint.setColor(color);
        // setColor has just set the paint's alpha from the colour, so getAlpha returns the
        // colour's own alpha for the power curve.
        paint.setAlpha((int) (255 * Math.pow((double) (paint.getAlpha()) / 255, opacity)));
        canvas.drawRect(0, 0, width, height, paint);
    }

    /**
     * Writes the adjusted colours back into the caller's array. apply passes a new array literal
     * on every call, so the curve is never applied twice to the same values.
     */
    private static void circleColorFilter(Canvas canvas, int width, int height, int[] colors, float opacity) {
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            int alpha = (int) (255 * Math.pow(Color.alpha(color) / 255.0, opacity));
            colors[i] = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        paint = new Paint();
        // The centre uses integer halves and the radius is just under half the width; width 1080
        // gives about 526.8. With null positions the stops are spaced evenly. CLAMP paints the
        // last colour beyond the radius, so on a frame taller than it is wide the top and bottom
        // carry the edge colour.
        radialGradient = new RadialGradient(width / 2, height / 2, (float) (width / 2.05), colors, null, Shader.TileMode.CLAMP);
        paint.setShader(radialGradient);
        canvas.drawRect(0, 0, width, height, paint);
    }

    private static void simpleBorder(Canvas canvas, int width, int height, int color, boolean round, float opacity) {
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha((int) (255 * Math.pow((double) (paint.getAlpha()) / 255, opacity)));
        // Band thickness scales with frame height, with a floor of 5 pixels; height 1200 gives 40,
        // and any height below 150 gives 5.
        float borderWidth = Math.max(5, ((float) height) / 30);
        if (round) {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3 * borderWidth);
            // The stroke is three bands wide and centred on a rectangle pushed half a band outside
            // the frame. With a band of 40 it spans from 80 outside the edge to 40 inside, so 40
            // px show along each side while the 120 px corner radius rounds the inner corners.
            canvas.drawRoundRect(new RectF(-borderWidth / 2, -borderWidth / 2, width + borderWidth / 2, height + borderWidth / 2), 3 * borderWidth, 3 * borderWidth, paint);
        } else {
            paint.setStrokeWidth(borderWidth);
            // The stroke is centred on its path, so insetting by half the band keeps the whole
            // band inside the frame, from 0 to borderWidth.
            canvas.drawRect(borderWidth / 2, borderWidth / 2, width - borderWidth / 2, height - borderWidth / 2, paint);
        }
    }

    private static void doubleBorder(Canvas canvas, int width, int height, int colorOuter, int colorInner, boolean round, float opacity) {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colorOuter);
        // Same frame as simpleBorder: this outer band covers the outermost borderWidth pixels on
        // each side.
        paint.setAlpha((int) (255 * Math.pow((double) (paint.getAlpha()) / 255, opacity)));
        float borderWidth = Math.max(5, ((float) height) / 30);
        if (round) {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3 * borderWidth);
            canvas.drawRoundRect(new RectF(-borderWidth / 2, -borderWidth / 2, width + borderWidth / 2, height + borderWidth / 2), 3 * borderWidth, 3 * borderWidth, paint);
        } else {
            paint.setStrokeWidth(borderWidth);
            canvas.drawRect(borderWidth / 2, borderWidth / 2, width - borderWidth / 2, height - borderWidth / 2, paint);
        }

        paint.setColor(colorInner);
        // setColor resets alpha to that of colorInner, so the curve starts from 0x66 (102); at
        // opacity 0.5 that gives about 161.
        paint.setAlpha((int) (255 * Math.pow((double) (paint.getAlpha()) / 255, opacity)));
        if (round) {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(borderWidth);
            // Centred one and a half bands in with one band of width, so the inner band runs from
            // borderWidth to 2 × borderWidth, directly inside the outer one. Height 1200 gives 40
            // to 80 px. Its corners use a smaller radius of 0.9 band.
            canvas.drawRoundRect(
                    new RectF(3 * borderWidth / 2, 3 * borderWidth / 2, width - 3 * borderWidth / 2, height - 3 * borderWidth / 2),
                    (float) (0.9 * borderWidth), (float) (0.9 * borderWidth), paint);
        } else {
            paint.setStrokeWidth(borderWidth);
            canvas.drawRect(3 * borderWidth / 2, 3 * borderWidth / 2, width - 3 * borderWidth / 2, height - 3 * borderWidth / 2, paint);
        }
    }

    private static void textureBorder(Canvas canvas, Context context, int width, int height, int textureId, boolean round, boolean mirror, float opacity) {

        try {

            // Uses the same band thickness as the plain borders, so textured and plain frames line
            // up.
            float borderWidth = Math.max(5, ((float) height) / 30);
            paint = new Paint();
            // Uses the same cache as textureFilter, so a change of resource id or opacity here
            // also replaces the texture that textureFilter last used.
            if (bitmapId != textureId || bitmapOpacity != opacity) {
                bitmap = withOpacity(BitmapFactory.decodeResource(context.getResources(), textureId), opacity);
                bitmapId = textureId;
                bitmapOpacity = opacity;
                if (mirror)
                    bitmapShader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                else
                    bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            Matrix matrix = new Matrix();
            // Texture pixels scale with the band: a band of 40 draws the bitmap at native size,
            // height 600 gives a band of 20 and half size, and the 5 px floor gives one eighth.
            matrix.preScale(borderWidth / 40, borderWidth / 40);
            bitmapShader.setLocalMatrix(matrix);

            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(bitmapShader);

            if (round) {
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setStrokeWidth(3 * borderWidth);
                // Same geometry as the round plain border: three bands wide, half a band outside
                // the frame, leaving one band visible inside each edge.
                canvas.drawRoundRect(new RectF(-borderWidth / 2, -borderWidth / 2, width + borderWidth / 2, height + borderWidth / 2), 3 * borderWidth, 3 * borderWidth, paint);
            } else {
                paint.setStrokeWidth(borderWidth);
                // The straight version keeps the whole single-band stroke inside the frame by
                // insetting half a band.
                canvas.drawRect(borderWidth / 2, borderWidth / 2, width - borderWidth / 2, height - borderWidth / 2, paint);
            }
        } catch (Exception | OutOfMemoryError e) {
            //just no border
        }
    }
}
