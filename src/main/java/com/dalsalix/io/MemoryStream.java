/*
 * Byte OutputStream that stores its data in a chain of fixed 256-byte chunks from head to tail,
 * taken from and returned to a static pool shared by every instance. Writes always append at tail
 * through addChunk, while read, skip and available move a separate cursor made of chunk cur and
 * offset pos, so data can be read back during or after writing. close hands every chunk back to
 * the pool and empties the stream; the pool's calls are synchronized, the stream's own methods are
 * not.
 */
package com.dalsalix.io;

import com.dalsalix.collection.CircularList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Store big chunks of data in a memory stream.
 */
public class MemoryStream extends OutputStream {

    private static int CIRCULAR_LIST_SIZE = 256;
    private static int CHUNK_SIZE = 256;
    static CircularList freeChunks = new CircularList(CIRCULAR_LIST_SIZE);
    Chunk head, tail;

    static {
        // The pool's capacity is 256 with one slot kept empty, so 255 chunks are stored and the
        // last is dropped.
        for (int i = 0; i < CIRCULAR_LIST_SIZE; ++i)
            freeChunks.enqueue(new Chunk());
    }

    public void writeToStream(OutputStream out) throws IOException {
        for (Chunk c = head; c != null; c = c.next) {
            c.writeToStream(out);
        }
    }

    int pos = 0;
    /**
     * head is still null when this runs, so cur starts null until addChunk sets it on the first
     * write.
     */
    Chunk cur = head;

    public void seekBegin() {
        cur = head;
        pos = 0;
    }

    public int read() throws IOException {
        if (cur == null)
            return -1;
        // An exhausted chunk moves the cursor on and retries; the last chunk keeps the cursor, so
        // bytes written later are read from there.
        if (pos == cur.length) {
            if (cur.next == null)
                return -1;
            cur = cur.next;
            pos = 0;
            return read();
        }
        return cur.buf[cur.start + pos++] & 0xff;
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int start, int len) throws IOException {
        return read(buf, start, len, start);
    }

    // Reads across chunks, writing into buf at runningPos.
    private int read(byte[] buf, int start, int len, int runningPos)
            throws IOException {
        if (cur == null)
            return -1;
        if (pos == cur.length) {
            if (cur.next == null)
                return -1;
            cur = cur.next;
            pos = 0;
            return read(buf, start, len, runningPos);
        }
        int i;
        // Copies at most what is left in this chunk, then recurses for the rest; -1 comes only
        // when nothing is left on entry.
        if (len < cur.length - pos) {
            i = len;
        } else {
            i = cur.length - pos;
        }
        // e.g. 300 bytes asked at the start of a full chunk copy 256 here and the recursion adds
        // 44 from the next chunk; if no chunk follows it returns -1 and 256 is returned.
        System.arraycopy(cur.buf, cur.start + pos, buf, runningPos, i);
        pos += i;
        runningPos += i;
        if (i < len) {
            int more = read(buf, pos, len - i, runningPos);
            if (more > 0) {
                i += more;
            }
        }
        return i;
    }

    public int available() {
        int av = 0;
        for (Chunk c = cur; c != null; c = c.next) {
            if (c == cur)
                av += c.length - pos;
            else {
                av += c.length;
            }
        }
        return av;
    }

    public long skip(long toSkip) {
        long skipped = 0;
        for (Chunk c = cur; c != null && skipped < toSkip; c = c.next) {
            if (c != cur)
                pos = 0;
            cur = c;
            // e.g. at pos 200 of a full chunk, skipping 100 takes 56 here, moves to the next chunk
            // at pos 0 and stops at pos 44; at the end of data fewer bytes are reported.
            if (toSkip - skipped > c.length - pos) {
                skipped += c.length - pos;
                pos = c.length;
            } else {
                pos += (int) (toSkip - skipped);
                skipped += toSkip - skipped;
            }
        }
        return skipped;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte)b});
    }

    @Override
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws IOException {
        if (length < 0)
            throw new IllegalArgumentException("length must be positive");
        if (offset < 0)
            throw new IllegalArgumentException(
                    "starting offset must be positive");

        while (length > 0) {
            // A full or missing tail gets a new chunk; e.g. a tail holding 250 bytes takes 6 of a
            // 10-byte write and a new chunk takes 4.
            if (tail == null || tail.length >= tail.buf.length) {
                addChunk();
            }
            int sublen = tail.buf.length - tail.length;
            if (length < sublen)
                sublen = length;
            System.arraycopy(buf, offset, tail.buf, tail.length, sublen);
            offset += sublen;
            length -= sublen;
            tail.length += sublen;
        }
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
        // Chunks go back to the shared pool, and any the pool cannot hold are dropped.
        // next is read before pooling, as another stream may take and relink the chunk at once.
        for (Chunk c = head, next; c != null; c = next) {
            next = c.next;
            freeChunks.enqueue(c);
        }
        tail = head = null;
        seekBegin();
    }

    public int getLength() {
        int l = 0;
        for (Chunk c = head; c != null; c = c.next) {
            l += c.length;
        }
        return l;
    }

    /**
     * A pooled chunk keeps its old bytes; only the first length bytes from start are read or
     * written out.
     */
    static class Chunk {

        byte[] buf = new byte[CHUNK_SIZE];
        int start;
        int length;
        Chunk next;

        void init() {
            start = 0;
            length = 0;
            next = null;
        }

        void writeToStream(OutputStream out) throws IOException {
            out.write(buf, start, length);
        }
    }

    private void addChunk() {
        // A pooled chunk is reset by init so no length or next link carries over from its earlier
        // stream.
        Chunk c = (Chunk) freeChunks.getHead();
        if (c == null)
            c = new Chunk();
        else
            c.init();

        if (head == null) {
            tail = head = c;
        } else {
            tail.next = c;
            tail = c;
        }
        // Gives the read cursor a start after construction or close.
        if (cur == null)
            cur = head;
    }

    @Override
    public void finalize() {
        try {
            // Returns chunks to the pool if the stream is finalized without an earlier close.
            close();
        } catch (IOException e) {
        }
    }
}
