package fi.selbenix.maggio.reader.loading;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Executors;

import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.richiekit.URLDownloadQueue;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * An interrupted issue archive download resumes from its partial file with a Range request.
 */
@RunWith(AppTestRunner.class)
public class IssueDownloadTest {
    @Test
    public void resumesAPartialFile() throws Exception {
        StandInServer server = AppHost.start();
        URL url = new URL(StandInServer.BASE_URL + "/issues/SAMPLE-2024-01/archive");
        byte[] whole;
        try (InputStream in = url.openStream()) {
            whole = IOUtils.toByteArray(in);
        }
        File file = new File(AppHost.app().getCacheDir(), "archive.bin");
        FileUtils.writeByteArrayToFile(file, Arrays.copyOf(whole, 1000));

        final StringBuilder events = new StringBuilder();
        IssueDownload download = new IssueDownload(new URLDownloadQueue("test"), Executors.newSingleThreadExecutor());
        download.configure(url, file, whole.length);
        download.setListener(new IssueDownload.Listener() {
            @Override
            public void issueDownloadReceivedResponse(IssueDownload d, boolean resumed, long before) {
                events.append("response resumed=" + resumed + " before=" + before + ";");
            }

            @Override
            public void issueDownloadDidSucceed(IssueDownload d) {
                events.append("done");
            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload d, Exception error) {
                events.append("failed " + error);
            }
        });
        download.startDownload();
        AppHost.waitFor("download end", () -> events.toString().contains("done") || events.toString().contains("failed"));

        assertEquals("response resumed=true before=1000;done", events.toString());
        assertArrayEquals(whole, FileUtils.readFileToByteArray(file));
        assertEquals("bytes=1000-", server.requests("/issues/SAMPLE-2024-01/archive").get(1).header("Range"));
    }
}
