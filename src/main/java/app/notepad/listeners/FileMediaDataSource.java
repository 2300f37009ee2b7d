package app.notepad.listeners;

import android.content.Context;
import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

import ru.mivevan.notepad.FileCrypto;

import storage.Note;

/**
 * Gives random access over a sequential stream: forward reads skip ahead, backward reads reopen
 * the stream from the start.
 */
public class FileMediaDataSource extends MediaDataSource {

    public static final int DEFAULT_FLAGS = 0;
    public Note file;
    public Context context;
    public InputStream stream;
    public long position;

    public FileMediaDataSource(Context context, Note file) {
        this.file = file;
        this.context = context;
        this.reopenStream();
    }

    public final void reopenStream() {
        if (this.stream != null) {
            try {
                this.stream.close();
                this.stream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.stream = FileCrypto.openInputStream(this.context, this.file);
        this.position = 0;
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            stream.close();
            stream = null;
        }
    }

    @Override
    public long getSize() {
        return this.file.length();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Offsets at or past the end report end of data.
        if (position >= this.getSize()) return -1;

        // Reset position if we're going backwards
        if (this.position > position) {
            this.reopenStream();
        }

        // Skip forward to the desired position;
        while (this.position < position) {
            long skipped = this.stream.skip(position - this.position);
            // A skip that makes no progress is reported as end of data.
            if (skipped <= 0) return -1;
            this.position += skipped;
        }

        // clip for end-of-stream
        if (position + size > this.getSize()) {
            // Example: getSize() 100, position 90, size 20 gives size 10. The int casts assume files under 2 GB.
            size = (int)this.getSize() - (int)position;
        }

        // Read until we reach the indicated length
        while (this.position < position + size) {
            // The write index is offset plus the bytes already read for this request.
            long readBytes = this.stream.read(buffer, (int)this.position + offset - (int)position, (int)position + size - (int)this.position);
            if (readBytes <= 0) break;
            this.position += readBytes;
        }

        // Returns the bytes actually read, -1 when the stream had already ended.
        int read = (int) (this.position - position);
        return read > 0 || size == 0 ? read : -1;
    }
}
