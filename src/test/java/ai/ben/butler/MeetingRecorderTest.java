/*
 * Runs MeetingRecorder through the page bridge with 1000 ms segments and reads the segment and
 * error events sent back, advancing app time with phone.pass so each cut fires. The tests check
 * the new folder and notification, segment lengths across pause and stop, the input level from the
 * Mic shadow, failure without RECORD_AUDIO and controls sent with no recording. The @After stop
 * ends any recording a test leaves running.
 */
package ai.ben.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingRecorderTest {
    private Phone phone;

    /** Starts a recording of 1000 ms segments, listening for `segment` and `error`; returns its folder. */
    private File start(String... granted) throws Exception {
        phone = new Phone(null, granted);
        // Listeners use fixed callbackIds so events can be told apart from replies, which use
        // numbered ids.
        phone.post("{\"callbackId\":\"segment\",\"pluginId\":\"MeetingRecorder\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"segment\"}}");
        phone.post("{\"callbackId\":\"error\",\"pluginId\":\"MeetingRecorder\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"error\"}}");
        return new File(phone.call("MeetingRecorder", "start", "{\"segmentMs\":1000}").getJSONObject("data").getString("dir"));
    }

    /** The events sent to the listener kept under callbackId {@code listener}, as "seq:ms" or the message. */
    private List<String> events(String listener) throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject message : phone.messages) {
            if (!message.getString("callbackId").equals(listener)) continue;
            JSONObject data = message.getJSONObject("data");
            // Segment events carry seq; error events carry message instead.
            events.add(data.has("seq") ? data.get("seq") + ":" + data.get("ms") : data.getString("message"));
        }
        return events;
    }

    @After
    public void stop() throws Exception {
        // Also runs after tests that already stopped; with no recording the service just stops
        // itself.
        phone.call("MeetingRecorder", "stop", "{}");
    }

    @Test
    public void startRecordsSegmentsIntoANewFolder() throws Exception {
        File dir = start("RECORD_AUDIO");
        assertTrue(dir.isDirectory());
        assertEquals("meetings", dir.getParentFile().getName());
        assertTrue(phone.screen().contains("4103 wb_meeting"));
        // 2500 ms covers two full cuts; the third segment is still recording.
        phone.pass(2500);
        assertEquals(List.of("1:1000", "2:1000"), events("segment"));
        // The last two messages are the two segment events, so this is the first one.
        JSONObject first = phone.messages.get(phone.messages.size() - 2).getJSONObject("data");
        assertEquals(new File(dir, "1.m4a").getPath(), first.getString("path"));
        assertEquals("audio/mp4", first.getString("mimeType"));
    }

    @Test
    public void pausedTimeIsInNoSegment() throws Exception {
        start("RECORD_AUDIO");
        // 400 ms is recorded before the pause.
        phone.pass(400);
        phone.call("MeetingRecorder", "pause", "{}");
        // The pause removed the pending cut, so 5000 paused ms close nothing.
        phone.pass(5000);
        assertEquals(List.of(), events("segment"));
        phone.call("MeetingRecorder", "resume", "{}");
        // 600 ms of the segment are left: 599 cuts nothing and the next millisecond closes segment
        // 1 at 1000.
        phone.pass(599);
        assertEquals(List.of(), events("segment"));
        phone.pass(1);
        assertEquals(List.of("1:1000"), events("segment"));
    }

    @Test
    public void stopReportsTheLastSegmentAndEndsTheService() throws Exception {
        start("RECORD_AUDIO");
        phone.pass(1300);
        phone.call("MeetingRecorder", "stop", "{}");
        // Stop closes the second segment early, at 300 ms.
        assertEquals(List.of("1:1000", "2:300"), events("segment"));
        assertTrue(phone.services.isEmpty());
        assertEquals("notifications [ ] vibrating false, screen kept on false", phone.screen());
        // No cut survives the stop, so no further events arrive.
        phone.pass(5000);
        assertEquals(2, events("segment").size());
    }

    @Test
    public void levelFollowsTheMicrophone() throws Exception {
        start("RECORD_AUDIO");
        // The Mic shadow returns this as the peak amplitude.
        Phone.Mic.level = 12000;
        assertEquals(12000, phone.call("MeetingRecorder", "level", "{}").getJSONObject("data").getInt("level"));
        phone.call("MeetingRecorder", "stop", "{}");
        // With no recorder set after stop, the level reads 0.
        assertEquals(0, phone.call("MeetingRecorder", "level", "{}").getJSONObject("data").getInt("level"));
    }

    @Test
    public void aRecorderThatFailsSendsAnErrorAndTheServiceEnds() throws Exception {
        // No permission is granted, so the Mic shadow's start throws and its message arrives with
        // the failure prefix.
        start();
        assertEquals(List.of("录音失败:start failed: no RECORD_AUDIO"), events("error"));
        assertTrue(phone.services.isEmpty());
    }

    @Test
    public void controlsWithNoRecordingEndTheService() throws Exception {
        phone = new Phone(null);
        // Pause and resume with no recording each stop the service, yet the call still succeeds.
        phone.call("MeetingRecorder", "pause", "{}");
        assertTrue(phone.call("MeetingRecorder", "resume", "{}").getBoolean("success"));
        assertTrue(phone.services.isEmpty());
    }
}
