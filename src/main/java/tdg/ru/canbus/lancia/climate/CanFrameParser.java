/*
 * Base for parsers that turn one CAN frame, given as space-separated hex tokens, into fields.
 * updateFrame clears the change marks, skips a frame equal to the last one, and runs the subclass
 * parseFrame, whose setters call markDirty for each value that really changed. Callers then read
 * hasChanges or isMarkedChanged and can clear marks one id at a time.
 */
package tdg.ru.canbus.lancia.climate;

import java.util.Arrays;
import java.util.HashSet;

public abstract class CanFrameParser {
    private String[] lastFrame;
    private boolean parsedOk = false;
    private HashSet marks = new HashSet();
    protected boolean changed;

    protected CanFrameParser() {
    }

    public boolean parseText(String rawText) {
        return updateFrame(rawText.split(" "));
    }

    /**
     * Returns true only when a new frame parsed and at least one setter marked a change; a null,
     * empty or repeated frame returns false with all marks cleared.
     */
    public boolean updateFrame(String[] frame) {
        reset();
        changed = false;
        if (frame != null && frame.length != 0 && !Arrays.equals(frame, lastFrame)) {
            applyFrame(frame);
            if (parsedOk && changed) {
                return true;
            }
        }
        return false;
    }

    protected abstract void parseFrame(String[] frame);

    public boolean isMarkedChanged(int valueId) {
        return marks.contains(valueId);
    }

    public void clearMark(int valueId) {
        marks.remove(valueId);
        // changed stays true while any other id is still marked.
        changed = !marks.isEmpty();
    }

    protected void markDirty(int valueId) {
        if (!marks.contains(valueId)) {
            marks.add(valueId);
            changed = true;
        }
    }

    public void reset() {
        if (marks != null) {
            marks.clear();
        }
        changed = false;
    }

    // On a parse failure the previous frame is applied again
    private void applyFrame(String[] frame) {
        if (frame == null || frame.length == 0) {
            return;
        }
        try {
            parseFrame(frame);
            parsedOk = true;
        } catch (Exception e) {
            parsedOk = false;
            if (lastFrame != null && !Arrays.equals(lastFrame, frame)) {
                applyFrame(lastFrame);
            }
        }
        lastFrame = frame;
    }

    public String[] getLastFrame() {
        return lastFrame;
    }

    public boolean isParsed() {
        return parsedOk;
    }

    public boolean hasChanges() {
        return changed;
    }
}
