// Stand-in for a sound output device (a Java Sound mixer with a SourceDataLine),
// for machines that have none. Without any SourceDataLine, Java's MIDI synthesizer
// (Gervill) cannot open, so MicroEmulator's "audio/midi" Player and the game's
// MusicPlayer fail with MidiUnavailableException. The line here takes audio in the
// requested PCM format and drops it, consuming it at the format's real rate, so
// a tune plays (silently) in real time.
//
// Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider. It offers
// its mixer only when no other installed mixer offers a SourceDataLine: the first
// call to getMixerInfo() asks AudioSystem for all mixers (a per-thread flag makes
// this provider answer "no mixers" while it asks, so the inner query neither
// recurses nor counts this mixer) and remembers the answer for the process.
package standin;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent output (stand-in)", "standin",
            "Drops audio at the real rate; offered only when no other sound output exists", "1.0") { };

    private static final ThreadLocal<Boolean> ASKING = new ThreadLocal<>();
    private static volatile Boolean offered;            // null until decided
    private static SilentMixer mixer;

    /** True when no other installed mixer offers a SourceDataLine (decided once). */
    public static boolean isOffered() {
        if (offered == null) {
            if (ASKING.get() != null) {
                return false;                           // inner query from decide(): not counted
            }
            ASKING.set(Boolean.TRUE);
            try {
                offered = !otherOutputExists();
            } finally {
                ASKING.remove();
            }
        }
        return offered;
    }

    private static boolean otherOutputExists() {
        Line.Info wanted = new Line.Info(SourceDataLine.class);
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                if (AudioSystem.getMixer(info).getSourceLineInfo(wanted).length > 0) {
                    return true;
                }
            } catch (RuntimeException e) {
                // a broken provider does not count as an output
            }
        }
        return false;
    }

    static synchronized SilentMixer mixer() {
        if (mixer == null) {
            mixer = new SilentMixer();
        }
        return mixer;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return isOffered() ? new Mixer.Info[] { INFO } : new Mixer.Info[0];
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if ((info == null || info.equals(INFO)) && isOffered()) {
            return mixer();
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    // ------------------------------------------------------------------ mixer

    /** A mixer with any number of silent SourceDataLines and no target lines. */
    public static class SilentMixer implements Mixer {

        private static final AudioFormat[] FORMATS = formats();
        static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

        private final List<SilentLine> lines = new ArrayList<>();
        private boolean open;

        private static AudioFormat[] formats() {
            AudioFormat.Encoding[] encodings = { AudioFormat.Encoding.PCM_SIGNED,
                    AudioFormat.Encoding.PCM_UNSIGNED, AudioFormat.Encoding.PCM_FLOAT };
            List<AudioFormat> list = new ArrayList<>();
            int n = AudioSystem.NOT_SPECIFIED;
            for (AudioFormat.Encoding e : encodings) {
                list.add(new AudioFormat(e, n, n, n, n, n, false));
                list.add(new AudioFormat(e, n, n, n, n, n, true));
            }
            return list.toArray(new AudioFormat[0]);
        }

        public Mixer.Info getMixerInfo() { return INFO; }

        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE_INFO }; }

        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(LINE_INFO) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            AudioFormat format = null;
            int bufferSize = AudioSystem.NOT_SPECIFIED;
            if (info instanceof DataLine.Info) {
                DataLine.Info dataInfo = (DataLine.Info) info;
                for (AudioFormat f : dataInfo.getFormats()) {
                    if (SilentLine.isConcrete(f)) {
                        format = f;
                        break;
                    }
                }
                bufferSize = dataInfo.getMaxBufferSize();
            }
            SilentLine line = new SilentLine(this, format, bufferSize);
            synchronized (lines) {
                lines.add(line);
            }
            return line;
        }

        void forget(SilentLine line) {
            synchronized (lines) {
                lines.remove(line);
            }
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /** The lines got from this mixer and not yet closed. */
        public Line[] getSourceLines() {
            synchronized (lines) {
                return lines.toArray(new Line[0]);
            }
        }

        public Line[] getTargetLines() { return new Line[0]; }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }

        public void open() { open = true; }

        public void close() { open = false; }

        public boolean isOpen() { return open; }

        public Control[] getControls() { return new Control[0]; }

        public boolean isControlSupported(Control.Type control) { return false; }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control type: " + control);
        }

        /**
         * Listeners added to this mixer are ignored, and its open and close send no events, unlike
         * the Line contract of Java Sound, under which a line's listeners are told of OPEN and
         * CLOSE.
         */
        public void addLineListener(LineListener listener) { }

        public void removeLineListener(LineListener listener) { }
    }

    // ------------------------------------------------------------------- line

    /**
     * A SourceDataLine that drops what is written. Once started, its buffer empties at
     * the format's frame rate (measured with System.nanoTime), so write() blocks while
     * the buffer is full, as a real line does, and the frame position follows real time.
     */
    public static class SilentLine implements SourceDataLine {

        private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

        private final SilentMixer owner;
        private final AudioFormat defaultFormat;
        private final int defaultBufferSize;
        private final List<LineListener> listeners = new ArrayList<>();

        private AudioFormat format;
        private int bufferSize;            // bytes, whole frames
        private boolean open;
        private boolean started;
        private long written;              // frames accepted since open
        private long consumed;             // frames played (dropped) since open
        private double anchorFrames;       // consumed position at anchorNanos while started
        private long anchorNanos;
        private int interruptions;         // counts stop/flush/close, ends blocking write/drain

        SilentLine(SilentMixer owner, AudioFormat format, int bufferSize) {
            this.owner = owner;
            this.defaultFormat = format != null ? format : DEFAULT_FORMAT;
            this.defaultBufferSize = bufferSize;
            this.format = this.defaultFormat;
        }

        static boolean isConcrete(AudioFormat f) {
            return f != null && f.getFrameSize() > 0 && f.getFrameRate() > 0 && f.getChannels() > 0
                    && (f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                        || f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)
                        || f.getEncoding().equals(AudioFormat.Encoding.PCM_FLOAT));
        }

        // --- open / close

        public void open() throws LineUnavailableException {
            open(defaultFormat, defaultBufferSize);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!isConcrete(format)) {
                throw new IllegalArgumentException("Unsupported format: " + format);
            }
            synchronized (this) {
                if (open) {
                    return;
                }
                int frameSize = format.getFrameSize();
                if (bufferSize <= 0) {
                    bufferSize = (int) (format.getFrameRate() / 2) * frameSize;      // half a second
                }
                this.format = format;
                this.bufferSize = Math.max(bufferSize / frameSize, 32) * frameSize;
                this.written = 0;
                this.consumed = 0;
                this.anchorFrames = 0;
                this.started = false;
                this.open = true;
            }
            event(LineEvent.Type.OPEN);
        }

        public void close() {
            synchronized (this) {
                if (!open) {
                    return;
                }
                advance();
                open = false;
                started = false;
                interruptions++;
                notifyAll();
            }
            owner.forget(this);
            event(LineEvent.Type.CLOSE);
        }

        public synchronized boolean isOpen() { return open; }

        // --- start / stop

        public void start() {
            synchronized (this) {
                if (!open || started) {
                    return;
                }
                started = true;
                anchorFrames = consumed;
                anchorNanos = System.nanoTime();
                notifyAll();
            }
            event(LineEvent.Type.START);
        }

        public void stop() {
            synchronized (this) {
                if (!started) {
                    return;
                }
                advance();
                started = false;
                interruptions++;
                notifyAll();
            }
            event(LineEvent.Type.STOP);
        }

        /** Started and not stopped (Gervill starts the line unless it is active). */
        public synchronized boolean isActive() { return started; }

        /** Started and still has data to play. */
        public synchronized boolean isRunning() {
            advance();
            return started && consumed < written;
        }

        // --- data

        /** Moves the play position on to now; the buffer runs dry without going past it. */
        private void advance() {
            if (!started) {
                return;
            }
            long now = System.nanoTime();
            double position = anchorFrames + (now - anchorNanos) * (double) format.getFrameRate() / 1e9;
            if (position >= written) {                 // underrun: wait at the end of the data
                consumed = written;
                anchorFrames = written;
                anchorNanos = now;
            } else {
                consumed = (long) position;
            }
        }

        public int write(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            if (len < 0 || len % frameSize != 0) {
                throw new IllegalArgumentException("Not a whole number of frames: " + len);
            }
            if (off < 0 || off + len > b.length) {
                throw new ArrayIndexOutOfBoundsException(off + len);
            }
            synchronized (this) {
                if (!open) {
                    return 0;
                }
                int interruptionsAtStart = interruptions;
                int done = 0;
                while (done < len) {
                    advance();
                    int free = bufferSize - (int) (written - consumed) * frameSize;
                    if (free > 0) {
                        int n = Math.min(free, len - done);
                        written += n / frameSize;
                        done += n;
                        continue;
                    }
                    try {
                        if (started) {
                            // wait about until the rest (or a whole buffer) fits
                            int need = Math.min(len - done, bufferSize) / frameSize;
                            long nanos = (long) (need * 1e9 / format.getFrameRate());
                            nanos = Math.max(500_000L, Math.min(nanos, 20_000_000L));
                            wait(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
                        } else {
                            wait();                        // until start, stop, flush or close
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (interruptions != interruptionsAtStart) {
                        break;
                    }
                }
                return done;
            }
        }

        public synchronized int available() {
            if (!open) {
                return 0;
            }
            advance();
            return bufferSize - (int) (written - consumed) * format.getFrameSize();
        }

        public synchronized void drain() {
            int interruptionsAtStart = interruptions;
            // The loop runs only while the line is started, so drain() on a stopped line returns
            // at once even with data still queued, unlike Java Sound's DataLine, where drain() on
            // a stopped line that has queued data blocks until the line runs and the queue
            // empties.
            while (open && started && interruptions == interruptionsAtStart) {
                advance();
                long left = written - consumed;
                if (left <= 0) {
                    return;
                }
                long nanos = (long) (left * 1e9 / format.getFrameRate());
                nanos = Math.max(500_000L, Math.min(nanos, 20_000_000L));
                try {
                    wait(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        public synchronized void flush() {
            advance();
            written = consumed;
            anchorFrames = consumed;
            anchorNanos = System.nanoTime();
            interruptions++;
            notifyAll();
        }

        public synchronized AudioFormat getFormat() { return format; }

        public synchronized int getBufferSize() { return bufferSize; }

        public int getFramePosition() { return (int) getLongFramePosition(); }

        public synchronized long getLongFramePosition() {
            advance();
            return consumed;
        }

        public synchronized long getMicrosecondPosition() {
            advance();
            return (long) (consumed * 1e6 / format.getFrameRate());
        }

        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        // --- the rest of Line

        public Line.Info getLineInfo() { return SilentMixer.LINE_INFO; }

        public Control[] getControls() { return new Control[0]; }

        public boolean isControlSupported(Control.Type control) { return false; }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Unsupported control type: " + control);
        }

        public void addLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        public void removeLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        private void event(LineEvent.Type type) {
            LineListener[] copy;
            synchronized (listeners) {
                copy = listeners.toArray(new LineListener[0]);
            }
            LineEvent e = new LineEvent(this, type, getLongFramePosition());
            for (LineListener l : copy) {
                l.update(e);
            }
        }
    }
}
