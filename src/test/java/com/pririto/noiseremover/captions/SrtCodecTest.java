/*
 * Parses SRT text that has mixed line endings, cues out of order, a one-digit millisecond field
 * and a cue that ends before it starts. It then serialises the lane back and checks the result:
 * cues sorted and renumbered, newline endings and three-digit milliseconds.
 */
package com.pririto.noiseremover.captions;

import static org.junit.Assert.assertEquals;

import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SrtCodecTest {

    @Test public void importsSrtIntoASubtitleLaneAndExportsItBack() {
        // "03,5" is read as 3500 ms, so the cue lasts 5000 - 3500 = 1500 ms.
        String srt = "2\r\n00:00:03,5 --> 00:00:05,000\r\nSecond line\r\nwraps\r\n\r\n"
                + "1\n00:00:01,000 --> 00:00:02,250\nFirst\n\n"
                + "3\n00:00:09,000 --> 00:00:08,000\nbackwards, dropped\n";
        Lane lane = new Lane();
        lane.kind = "subtitle";
        lane.clips.addAll(SrtCodec.parse(srt));
        // The third cue runs from 9000 back to 8000 and is dropped, leaving two.
        assertEquals(2, lane.clips.size());
        // Index 1 is the cue numbered 2, so parse orders cues by start time, not by their numbers.
        Clip second = lane.clips.get(1);
        assertEquals(3500, second.startMs);
        assertEquals(1500, second.durationMs);
        assertEquals("Second line\nwraps", second.text);

        assertEquals("1\n00:00:01,000 --> 00:00:02,250\nFirst\n\n"
                        + "2\n00:00:03,500 --> 00:00:05,000\nSecond line\nwraps\n\n",
                SrtCodec.serialize(Collections.singletonList(lane)));
    }
}
