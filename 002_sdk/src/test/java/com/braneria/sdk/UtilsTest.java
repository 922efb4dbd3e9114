/*
 * Checks the SDK's small utilities one rule at a time: where ImageDownloader puts its copy and on
 * which thread it reports, how UrlUtil reads a braced property list, how DateTimeParser turns ISO
 * 8601 text into UTC instants, HashUtil's digests and algorithm names, and FastIntMap's bounds and
 * write-once keys. download() turns the downloader's callbacks into a blocking call that returns
 * what was heard.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.braneria.sdk.core.cta.PropertiesMap;
import com.braneria.sdk.utils.DateTimeParser;
import com.braneria.sdk.utils.FastIntMap;
import com.braneria.sdk.utils.HashUtil;
import com.braneria.sdk.utils.ImageDownloader;
import com.braneria.sdk.utils.UrlUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The utilities' rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private String download(ImageDownloader downloader, String uri) throws Exception {
        // A one-element array lets the anonymous listener hand back its result, since locals it
        // captures must be effectively final; the latch makes the caller wait for either callback.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        downloader.addDownloadListener(new ImageDownloader.ImageDownloadListener() {
            public void onSuccess(String fileName) {
                // The thread name is recorded so the test can tell whether the callback ran on the
                // caller's thread.
                result[0] = Thread.currentThread().getName() + " saved " + fileName;
                done.countDown();
            }
            public void onFailure(Exception exception) {
                result[0] = Thread.currentThread().getName() + " failed";
                done.countDown();
            }
        });
        downloader.execute(uri);
        // A download that answers neither way within ten seconds fails the test here.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void imageDownloaderDownloadsOffTheCallersThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), "ad.png");
        // A small source file in the cache directory, whose bytes the copy must reproduce exactly.
        Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
        String main = Thread.currentThread().getName();
        // Robolectric's legacy graphics cannot decode the file for the gallery, so the insert fails: the copy,
        // named by the URL's last segment, is left in place and the failure is heard on the download's thread.
        String result = download(new ImageDownloader(app), image.toURI().toString());
        // The callback ran on a thread other than the test's, and reported failure.
        assertFalse(result.startsWith(main + " "));
        assertTrue(result.endsWith(" failed"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(app.getFilesDir(), "ad.png").toPath()));

        // A source that does not exist fails as well, and leaves no file behind in the files
        // directory.
        result = download(new ImageDownloader(app), new File(app.getCacheDir(), "none.png").toURI().toString());
        assertTrue(result.endsWith(" failed"));
        assertFalse(new File(app.getFilesDir(), "none.png").exists());
    }

    @Test
    public void parsePropertiesReadsTheBracedBlock() {
        // Only the braced block is read: items are split on |, each at its first colon, so the URL
        // keeps its own colons; keys and values are trimmed, and an item with no colon is dropped.
        PropertiesMap properties = UrlUtil.parseProperties("twitter:{url:http://a.com:80/x | text: Hi there |lonely}");
        assertEquals("http://a.com:80/x", properties.get("url"));
        assertEquals("Hi there", properties.get("text"));
        assertFalse(properties.containsKey("lonely"));
        // Without braces there is no block, so the map is empty.
        assertTrue(UrlUtil.parseProperties("twitter:text").isEmpty());
    }

    @Test
    public void dateTimeParserReadsIso8601InUtc() throws Exception {
        DateTimeParser parser = new DateTimeParser();
        long at0830 = parser.parse("2012-05-01T08:30Z").getTime();
        // Offsets are applied to reach UTC: 10:30 at +02:00 is 08:30, and 03:30:30 at -05:00 is
        // 08:30:30, 30000 ms later.
        assertEquals(at0830, parser.parse("2012-05-01T10:30+02:00").getTime());
        assertEquals(at0830 + 30000, parser.parse("2012-05-01T03:30:30-05:00").getTime());
        assertEquals(at0830 + 15000, parser.parse("2012-05-01T08:30:15Z").getTime());
        // A date alone means midnight UTC, 8.5 hours before 08:30.
        assertEquals(at0830 - 8.5 * 3600000, parser.parse("2012-05-01").getTime(), 0);
        // A year alone means the first of January of that year.
        assertEquals(parser.parse("2012-01-01").getTime(), parser.parse("2012").getTime());
        // Rejected: an offset of 24 hours, a one-digit offset hour, a time with no zone, and an
        // empty string.
        for (String bad : new String[] { "2012-05-01T10:30+24:00", "2012-05-01T10:30+2:00", "2012-05-01T10:30", "" }) {
            try {
                parser.parse(bad);
                fail(bad);
            } catch (DateTimeParser.DateTimeParseException expected) {
            }
        }
    }

    @Test
    public void hashUtilPadsAndFallsBackToMd5() {
        // The MD5 digest keeps its leading zeros, filling all 32 hex digits.
        assertEquals("0000000018e6137ac2caab16074784a6", HashUtil.hashMd5("jk8ssl"));
        // null is hashed rather than refused.
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", HashUtil.hashSha1(null));
        // An algorithm name it does not know, such as SHA-256, maps to MD5.
        assertEquals(HashUtil.Algorithm.MD5, HashUtil.Algorithm.toEnum("SHA-256"));
        assertEquals(HashUtil.Algorithm.SHA1, HashUtil.Algorithm.toEnum("SHA-1"));
    }

    @Test
    public void fastIntMapIsWriteOnceWithinItsCapacity() {
        // Capacity 4 takes keys 0 to 3; get returns -1 for a key never put.
        FastIntMap map = new FastIntMap(4);
        map.put(3, 0);
        assertTrue(map.contains(3));
        assertEquals(0, map.get(3));
        assertFalse(map.contains(0));
        assertEquals(-1, map.get(0));
        // Each case is paired by index with the exception it must throw: a second put of key 3,
        // key 4 beyond the capacity, a negative value, a negative key, and a capacity of 0.
        Runnable[] wrong = { () -> map.put(3, 1), () -> map.put(4, 1), () -> map.put(0, -1), () -> map.get(-1),
                () -> new FastIntMap(0) };
        Class<?>[] thrown = { IllegalStateException.class, IllegalArgumentException.class,
                IllegalArgumentException.class, IllegalArgumentException.class, IllegalStateException.class };
        for (int i = 0; i < wrong.length; i++) {
            try {
                wrong[i].run();
                fail("case " + i);
            } catch (RuntimeException e) {
                // The exact class is compared, so a subclass of the expected exception would fail
                // the case.
                assertEquals(thrown[i], e.getClass());
            }
        }
    }
}
