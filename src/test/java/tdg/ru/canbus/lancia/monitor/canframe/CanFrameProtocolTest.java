/*
 * Feeds CanFrameProtocol a scripted run of serial reads through a stub CanValueListener and checks
 * the frames it broadcasts. Each read returns one queued chunk. The shared pending buffer carries
 * unfinished text from one parseNext call to the next, so a frame split across reads is joined.
 * Accepted frames are published as monitoring_posts broadcasts with a numeric can_id and the text
 * value.
 */
package tdg.ru.canbus.lancia.monitor.canframe;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import tdg.ru.canbus.lancia.can.listener.CanValueListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CanFrameProtocolTest {

    @Test
    public void framesSplitAcrossReadsAreJoinedAndFramesWithAWrongChecksumSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        final Deque<String> reads = new ArrayDeque<>(Arrays.asList(
                "\r\n",                     // line breaks only, while nothing is pending
                "3E0 64 5D#35L7P1004 9",
                "5#9L6P\r3E0 65 5D#35L7P",   // the checksum of "3E0 65 5D" is 34
                "2A0 03 84#4CP",             // no length part: taken unchecked
                "3E0 64 5D#35L7P"));
        CanFrameProtocol protocol = new CanFrameProtocol(app);
        protocol.setValueListener(new CanValueListener() {
            @Override
            public void writeByte(byte value) {
            }

            @Override
            public void write(byte[] data) {
            }

            @Override
            public int available() {
                // Reports the next chunk's length so the protocol reads exactly one chunk per
                // call; read assumes the buffer can hold that chunk.
                return reads.isEmpty() ? 0 : reads.peek().length();
            }

            @Override
            public int read(byte[] buffer) {
                byte[] chunk = reads.poll().getBytes();
                System.arraycopy(chunk, 0, buffer, 0, chunk.length);
                return chunk.length;
            }
        });
        protocol.start();
        StringBuffer pending = new StringBuffer();
        while (!reads.isEmpty()) assertTrue(protocol.parseNext(pending));

        List<String> frames = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("tdg.ru.canbus.lancia.can.monitoring_posts".equals(i.getAction()))
                frames.add(i.getIntExtra("can_id", -1) + "=" + i.getStringExtra("can_value"));
        }
        // The ids are the hex frame ids in decimal: 0x3E0 is 992, 0x1004 is 4100 and 0x2A0 is 672.
        // The 3E0 65 frame is absent because its checksum did not match.
        assertEquals(Arrays.asList("992=3E0 64 5D", "4100=1004 95", "672=2A0 03 84"), frames);
    }
}
