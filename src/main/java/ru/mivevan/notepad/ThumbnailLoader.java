/*
 * Builds the drawables shown for files in lists. Images are decoded through FileCrypto streams and
 * shrunk to maxSize wide. Videos at once get one shared black placeholder while their Note is
 * queued in ThumbnailQueue for a background ThumbnailLoaderThread, with thumbnailCache keyed by
 * Uri. Type icons are painted as a coloured circle with a tinted icon, and makeCircular and
 * scaleBitmap crop any bitmap to a circle of FileListFactory.iconSize. Shared static state is
 * appContext (the last context passed in), the synchronized cache, the lazily built placeholder
 * and useFixedColors.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import storage.Note;
import app.notepad.listeners.ThumbnailCacheEntry;
import app.notepad.listeners.ThumbnailLoaderThread;
import app.notepad.listeners.ThumbnailQueue;
import util.FileUtils;

public final class ThumbnailLoader {

    public static Context appContext;

    /**
     * Collections.synchronizedMap makes single calls synchronized; iterating it still needs the
     * map's own lock.
     */
    public static Map<Uri, ThumbnailCacheEntry> thumbnailCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * When true and an index is given, the index sets the circle colour; otherwise the icon
     * resource sets it and the index becomes a small badge.
     */
    public static boolean useFixedColors = true;

    /**
     * Decodes in two passes: bounds only, to get the size and choose inSampleSize, then the real
     * decode, then a redraw at exactly maxSize wide keeping the aspect ratio. Returns null for
     * non-image extensions, a missing stream, unreadable bounds or a failed decode.
     */
    public static BitmapDrawable decodeThumbnail(Context context, FileListFactory.FileEntry item, int maxSize) {
        if (item.extension == null) return null;
        if (item.extension.isEmpty()) return null;
        if (!FileUtils.isImageExtension(item.extension)) return null;

        appContext = context;

        BitmapFactory.Options originalOptions = new BitmapFactory.Options();
        BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
        originalOptions.inJustDecodeBounds = true;

        int width = 0;
        int height = 0;

        try (InputStream in = FileCrypto.openInputStream(context, item.file)) {
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, originalOptions);
            width = originalOptions.outWidth;
            height = originalOptions.outHeight;

            if (width <= 0 || height <= 0) return null;

            // A maxSize of 0 or less turns scaling off.
            if (width > maxSize && maxSize > 0) {
                // Integer division rounds down, so the sample keeps the bitmap at least maxSize
                // wide; e.g. 450 px with maxSize 200 gives 2 and a 225 px bitmap.
                scaledOptions.inSampleSize = width / maxSize;
            } else {
                scaledOptions.inSampleSize = 1;
            }
        } catch (IOException e) {
            // If this pass fails, width stays 0 and the second pass decodes without sampling or
            // resizing.
            e.printStackTrace();
        }

        // A second stream is opened because the bounds pass has read the first.
        try (InputStream in = FileCrypto.openInputStream(context, item.file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, scaledOptions);
            if (bitmap == null) return null;

            if (width > maxSize && maxSize > 0) {
                // E.g. the 225 x 150 bitmap becomes 200 x 133.
                int resizedHeight = bitmap.getHeight() * maxSize / bitmap.getWidth();
                Bitmap scaled = Bitmap.createBitmap(maxSize, resizedHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaled);
                Rect dest = new Rect(0, 0, maxSize, resizedHeight);
                canvas.drawBitmap(bitmap, null, dest, null);
                return new BitmapDrawable(context.getResources(), scaled);
            }
            return new BitmapDrawable(context.getResources(), bitmap);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static BitmapDrawable videoPlaceholder;

    /**
     * Returns a drawable over the cached bitmap when the cache entry matches the file; otherwise
     * it queues the file and returns the shared placeholder.
     */
    public static BitmapDrawable getVideoThumbnail(Context context, FileListFactory.FileEntry item, int maxSize) {
        if (item.extension == null) return null;
        if (item.extension.isEmpty()) return null;
        if (!FileUtils.isVideoExtension(item.extension)) return null;

        appContext = context;

        ThumbnailCacheEntry entry = thumbnailCache.get(item.file.getUri());
        if (entry != null && entry.matches(item.file)) {
            return new BitmapDrawable(context.getResources(), entry.thumbnail);
        }

        // Queue the file for the background loader; a file already queued moves to the end
        Note file = item.file;
        Uri uri = file.getUri();
        if (ThumbnailQueue.pendingItems.containsKey(uri)) {
            ThumbnailQueue.pendingUris.remove(uri);
            ThumbnailQueue.pendingUris.add(uri);
        } else {
            ThumbnailQueue.pendingItems.put(uri, file);
            ThumbnailQueue.pendingUris.add(uri);
            // The loader thread is started only when none exists, taking this call's context and
            // maxSize.
            if (ThumbnailQueue.loader == null) {
                (ThumbnailQueue.loader = new ThumbnailLoaderThread(context, maxSize)).start();
            }
        }

        // Build placeholder only once (uniform for all videos)
        if (videoPlaceholder == null) {
            // A 320 x 240 black frame with the video icon tinted white in the 220 x 220 square at
            // its centre.
            int width = 320;
            int height = 240;
            int color = Color.BLACK;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            Drawable icon = context.getResources().getDrawable(R.drawable.li_video);
            icon.setBounds(50, 10, 270, 230);
            icon.setTint(Color.WHITE);
            icon.draw(canvas);
            videoPlaceholder = new BitmapDrawable(context.getResources(), bitmap);
        }
        // With the placeholder stored under the Uri, a later call whose entry matches returns it
        // from the cache without queuing again, until that entry is replaced.
        thumbnailCache.put(item.file.getUri(), new ThumbnailCacheEntry(item.file, videoPlaceholder.getBitmap()));

        return videoPlaceholder;
    }

    /**
     * Full-size decode with no sampling; null when the stream fails or the data is not an image.
     */
    public static Bitmap loadBitmap(Context context, Note file) {
        Bitmap bitmap = null;
        try (InputStream in = FileCrypto.openInputStream(context, file)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Paints an iconSize square: a filled circle, an optional grey ring, the resource icon tinted
     * inside a 6 dp inset and, when colours are not fixed, a badge in the top right corner.
     */
    public static BitmapDrawable createIconDrawable(Context context, int index, int res) {

        appContext = context;
        Drawable icon = context.getResources().getDrawable(res);
        int size = FileListFactory.iconSize;

        boolean nightMode = ThemeHelper.isNightMode(appContext);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int iconColor;
        int circleColor;
        boolean showStroke;

        int idx;
        // With fixed colours the caller's index picks the circle colour; otherwise folders and
        // arrows, notes, and other files each take their default from App.
        if (useFixedColors && index >= 0) {
            idx = index;
        } else {
            switch (res) {
                case R.drawable.ic_arrow_back:
                case R.drawable.ic_arrow_up:
                case R.drawable.li_folder:
                    idx = App.defaultFolderColor;
                    break;
                case R.drawable.li_md:
                case R.drawable.li_note:
                    idx = App.themeAccentColor;
                    break;
                default:
                    idx = App.defaultIconIndex;
                    break;
            }
        }

        circleColor = App.folderColors[idx];
        // Night mode tints the icon white and rings indices 16 and above; by day, index 19 gets a
        // black icon and a ring, and colours above 5 in COLOR_BRIGHTNESS get a black icon.
        if (nightMode){
            iconColor = Color.WHITE;
            showStroke = idx >= 16;
        }
        else if (idx == 19) {
            showStroke = true;
            iconColor = Color.BLACK;
            circleColor = App.folderColors[idx];
        }
        else if (FileUtils.COLOR_BRIGHTNESS[idx] > 5) {
            iconColor = Color.BLACK;
            showStroke = false;
        }
        else {
            iconColor = Color.WHITE;
            showStroke = false;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        canvas.drawOval(new RectF(0, 0, size, size), paint);

        if (showStroke) {
            int strokeWidth = UiUtils.dpToPx(context, 1);
            float inset = strokeWidth;
            // This value is the far edge rather than a radius, so the ring spans from strokeWidth
            // to size - strokeWidth and stays inside the bitmap.
            float radius = size - strokeWidth;
            RectF rectF = new RectF(inset, inset, radius, radius);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(0x7F888888);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(rectF, paint);
        }
        int offset = UiUtils.dpToPx(context, 6);
        icon.setBounds(offset, offset, size - offset, size - offset);
        icon.setTint(iconColor);
        icon.draw(canvas);

        // The badge is a 12 dp circle in the index's palette colour, with a 1 dp border chosen by
        // night mode, the ring and high contrast.
        if (index >= 0 && !useFixedColors) {

            int circleSize = UiUtils.dpToPx(context, 12);
            float extra = UiUtils.dpToPx(context, 1);
            int borderColor;
            int markColor = FileUtils.getPalette(5)[index];
            RectF badgeRect = new RectF(size - circleSize, 0f, size, circleSize);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(markColor);
            canvas.drawOval(badgeRect, paint);
            paint.setStrokeWidth(extra);

            if (nightMode) {
                if (showStroke) {
                    borderColor = Color.DKGRAY;
                } else {
                    if (ThemeHelper.highContrast) borderColor = Color.BLACK;
                    else borderColor = 0xFF121212;
                }
            } else {
                if (index == 19) borderColor = Color.LTGRAY;
                else borderColor = Color.WHITE;
            }
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(badgeRect, paint);
        }
        return new BitmapDrawable(appContext.getResources(), bitmap);
    }

    /**
     * Scales the bitmap so its shorter side is iconSize, centres it in an iconSize square and
     * paints a circle through a BitmapShader, leaving everything outside the circle transparent.
     * Returns null for a missing drawable or bitmap.
     */
    public static BitmapDrawable makeCircular(Context context, BitmapDrawable roundedDrawable) {
        if (roundedDrawable == null || roundedDrawable.getBitmap() == null) return null;

        int size = FileListFactory.iconSize;
        Bitmap source = scaleBitmap(roundedDrawable.getBitmap(), size);
        int newWidth, newHeight;

        // The source already has its shorter side at size, so these match its own dimensions up to
        // rounding and the offsets below centre the overflow; e.g. a 2:1 source is drawn at x =
        // -size/2.
        if (source.getWidth() > source.getHeight()) {
            newHeight = size;
            newWidth = source.getWidth() * size / source.getHeight();
        } else {
            newWidth = size;
            newHeight = source.getHeight() * size / source.getWidth();
        }

        Bitmap framed = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(framed);
        imageCanvas.drawBitmap(source, (size - newWidth) / 2, (size - newHeight) / 2, null);

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(framed, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas canvas = new Canvas(output);
        canvas.drawCircle(framed.getWidth() / 2, framed.getHeight() / 2, size / 2f, paint);

        return new BitmapDrawable(context.getResources(), output);
    }

    /**
     * Scales so the shorter side equals targetSize and the other keeps the aspect ratio; e.g. 300
     * x 150 at 48 gives 96 x 48. Square sources take the else branch and come out targetSize
     * square.
     */
    public static Bitmap scaleBitmap(Bitmap source, int targetSize) {
        int newWidth;
        int newHeight;

        if (source.getWidth() > source.getHeight()) {
            newHeight = targetSize;
            newWidth = source.getWidth() * targetSize / source.getHeight();
        } else {
            newWidth = targetSize;
            newHeight = source.getHeight() * targetSize / source.getWidth();
        }

        Bitmap scaled = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Rect dst = new Rect(0, 0, newWidth, newHeight);
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), dst, null);

        return scaled;
    }
}
