/*
 * Serves a source note as random-access media data through a masked cache file. In background mode
 * a thread copies the whole source into the cache at construction; otherwise readAt copies on
 * demand just far enough to cover each request. Bytes are XORed with one constant on the way into
 * the cache and again on the way out, so reads return the original bytes.
 */
package app.notepad.listeners;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.FileUtils;
import ru.mivevan.notepad.FileCrypto;
import storage.Note;

/**
 * Copies the source into a cache file, XOR-masked, and unmasks the bytes on read.
 */
public final class CachedSourceStream extends FileMediaDataSource {

    public static final int DEFAULT_MODE = 0;

    /**
     * Source stream shared by the fill thread and the on-demand copies; its position marks how far
     * the cache has been filled.
     */
    public InputStream input;
    public Thread fillThread;
    public boolean background;
    public Note source;

    public CachedSourceStream(Context context, Note source, boolean background) throws IOException {
        // The cache file becomes the parent's file, so super.readAt reads the masked bytes from
        // it.
        super(context, Note.fromFile(createCacheFile(context)));
        input = FileCrypto.openInputStream(context, source);
        this.source = source;
        this.background = background;
        if (background) {
            fillThread = new Thread(() -> {
                try {
                    // Copies until the cache reaches the full source length, the stream ends, or
                    // close interrupts this thread.
                    copyEncrypted(this.context, input, file, this.source.length(), Thread.currentThread());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            fillThread.start();
        }
    }

    private static File createCacheFile(Context context)
            throws IOException {
        // Falls back to the internal cache when external storage is unavailable.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null)
            externalCacheDir = context.getCacheDir();
        String prefix = externalCacheDir.getAbsolutePath();
        prefix = FileUtils.uniqueFileName(
                FileUtils.fromPath(context, prefix),
                "cash", false);
        File f = new File(externalCacheDir, prefix);
        // Any existing file is deleted and a new empty one created; a creation failure is only
        // printed and the file is still returned.
        if (f.exists()) f.delete();
        try {
            f.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    public static void copyEncrypted(
            Context ctx, InputStream is, Note f,
            long size, Thread thread) throws IOException {
        // The "wa" mode appends, so each on-demand call continues where the previous one stopped,
        // matching the shared stream's position.
        try (OutputStream os = FileUtils
                .openOutputStream(ctx, f, "wa")) {
            byte b[] = new byte[1024];
            while (true) {
                int c = is.read(b);
                if (c <= 0) break;
                for (int i = 0; i < c; i++)
                    b[i] ^= 0xc;
                os.write(b, 0, c);
                // The length check follows each write, so the copy can overshoot by up to one
                // chunk: with size 1500 it writes 1024 bytes, then 2048, and stops.
                if (f.length() >= size) break;
                if (thread != null && thread.isInterrupted()) break;
            }
        }
    }

    @Override
    public final void close() throws IOException {
        super.close();
        if (fillThread != null) {
            fillThread.interrupt();
            synchronized (fillThread) {
                try {
                    // Waits at most five seconds for the fill thread to finish before the cache
                    // file is deleted.
                    fillThread.wait(5000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (file != null) {
            file.delete();
            file = null;
        }
        if (input != null) {
            input.close();
            input = null;
        }
    }

    @Override
    public final long getSize() {
        return source.length();
    }

    @Override
    public final int readAt(long position, byte[] buffer, int offset,
                            int size) throws IOException {
        // Bytes are not cached yet. A position past the source end returns -1; otherwise wait for
        // fillThread, or copy up to position + size.
        if (position + size > file.length()) {
            if (position >= getSize())
                return -1;
            if (background) {
                if (fillThread != null)
                    while (position + size > file.length() && fillThread.isAlive())
                        synchronized (fillThread) {
                            try {
                                // Polls every 100 ms. An interrupt or the end of the fill ends the
                                // wait, and readAt then reads whatever is cached.
                                fillThread.wait(100L);
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
            } else
                CachedSourceStream.copyEncrypted(
                        context, input, file, position + size, null);
        }
        // A return of -1 skips the unmasking loop and is passed through unchanged.
        int c = super.readAt(position, buffer, offset, size);
        for (int i = 0; i < c; i++)
            buffer[offset + i] ^= 0xc;
        return c;
    }
}
