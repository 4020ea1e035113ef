package ai.ben.butler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README): boots the app and plays the page's calls from the file -Dcalls,
 * one JSON a line, with the permissions -Dgrant granted and external storage at -Dstorage. Not
 * part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage", "");
        Phone phone = new Phone(storage.isEmpty() ? null : new File(storage),
            System.getProperty("grant", "").split(","));
        int messages = 0;
        int started = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("page → " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("wait")) {
                phone.pass(step.getLong("wait"));
            } else {
                phone.post(line);
            }
            while (messages < phone.messages.size()) System.out.println("page ← " + phone.messages.get(messages++));
            while (started < phone.started.size()) System.out.println("started " + Phone.describe(phone.started.get(started++)));
            System.out.println("phone: " + phone.screen());
        }
    }
}
