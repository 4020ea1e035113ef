package ai.ben.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {
    /**
     * Every accepted form of the path must map to this one address.
     */
    private static final String ADDRESS = "content://ai.ben.butler.fileprovider/documents/minutes.txt";

    // One folder for all: FileProvider keeps the external storage root it first sees.
    private final File storage = new File("target/external").getAbsoluteFile();
    private Phone phone;
    private File file;

    @Before
    public void setUp() throws Exception {
        file = new File(storage, "Documents/事务官/minutes.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "纪要");
        phone = new Phone(storage);
    }

    /** The error message of FileOpener.method({path}), or "ok". */
    private String call(String method, String path) throws Exception {
        var reply = phone.call("FileOpener", method, "{\"path\":\"" + path + "\",\"mimeType\":\"text/plain\",\"name\":\"会议纪要\"}");
        return reply.getBoolean("success") ? "ok" : reply.getJSONObject("error").getString("message");
    }

    @Test
    public void openOffersTheFileToOtherAppsByAnyFormOfItsPath() throws Exception {
        for (String path : new String[] { file.getPath(), "file://" + file.getPath(), "事务官/minutes.txt" }) {
            assertEquals("ok", call("open", path));
            Intent chooser = phone.started.remove(0);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // Read access is granted on the chooser as well as the inner intent, so whichever app
            // is picked can read the file.
            assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(ADDRESS, view.getDataString());
            assertEquals("text/plain", view.getType());
            // The inner intent carries exactly the read flag and no other.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        }
    }

    @Test
    public void shareSendsTheFileWithItsName() throws Exception {
        assertEquals("ok", call("share", "事务官/minutes.txt"));
        // flags=0x1 is FLAG_GRANT_READ_URI_PERMISSION; the name given in the call becomes the
        // title.
        assertEquals("android.intent.action.SEND null type=text/plain flags=0x1 stream=" + ADDRESS + " title=会议纪要",
            Phone.describe(phone.started.get(0).getParcelableExtra(Intent.EXTRA_INTENT)));
    }

    @Test
    public void refusals() throws Exception {
        assertEquals("没说要打开哪个文件", call("open", ""));
        // A sibling folder whose name extends the allowed one is refused, whether named directly
        // or reached through "..".
        new File(storage, "Documents/事务官2").mkdirs();
        Files.writeString(new File(storage, "Documents/事务官2/minutes.txt").toPath(), "纪要");
        assertEquals("只打开「文档 / 事务官」里的文件", call("open", "事务官2/minutes.txt"));
        assertEquals("只打开「文档 / 事务官」里的文件", call("open", "事务官/../事务官2/minutes.txt"));
        assertEquals("这个文件已经不在了(被删或挪走了)", call("open", "事务官/别的.txt"));
        // Makes Robolectric resolve activities for real; no app is registered to take the intent,
        // so open fails.
        shadowOf(phone.app).checkActivities(true);
        assertEquals("手机上没有能打开这种文件的应用", call("open", "事务官/minutes.txt"));
        // None of the refusals started an activity.
        assertTrue(phone.started.isEmpty());
    }
}
