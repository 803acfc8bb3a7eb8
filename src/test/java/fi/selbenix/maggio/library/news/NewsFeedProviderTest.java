/*
 * Gets the shared provider for the server's feed URL, gathers every NewsResponse it delivers in a
 * list, and uses the list's size to wait for each fetch. The first request goes out without
 * If-None-Match; after update() the second carries one, and the listener receives the same object
 * again.
 */
package fi.selbenix.maggio.library.news;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The news feed is fetched over HTTP with URLDownload, parsed, and fetched again with its ETag.
 */
@RunWith(AppTestRunner.class)
public class NewsFeedProviderTest {
    @Test
    public void fetchesAndParsesTheFeedThenRevalidatesWithItsETag() throws Exception {
        StandInServer server = AppHost.start();
        final List<NewsResponse> updates = new ArrayList<>();
        NewsFeedProvider provider = NewsFeedProviderHolder.INSTANCE.getNewsFeedProvider(StandInServer.BASE_URL + "/news/feed.json");
        provider.addListener(updates::add);
        // No update() call comes before this wait, so the first fetch is started by getting the
        // provider or adding the listener.
        AppHost.waitFor("first feed", () -> updates.size() == 1);

        NewsResponse feed = updates.get(0);
        assertEquals(3, feed.articles.length);
        assertEquals("Sample issue 1/2024 is out", feed.articles[0].title);
        assertNull(server.requests("/news/feed.json").get(0).header("If-None-Match"));

        // Unchanged: the server answers 304 and listeners get the last good feed again.
        provider.update();
        AppHost.waitFor("second feed", () -> updates.size() == 2);
        // assertSame rather than assertEquals: the 304 answer must hand back the kept instance,
        // not a newly parsed copy.
        assertSame(feed, updates.get(1));
        assertNotNull(server.requests("/news/feed.json").get(1).header("If-None-Match"));
    }
}
