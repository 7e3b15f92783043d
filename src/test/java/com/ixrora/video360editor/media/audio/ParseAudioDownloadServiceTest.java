package com.ixrora.video360editor.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixrora.video360editor.ApplicationV360;
import com.ixrora.video360editor.TestSupport;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The stock track sync against the local Parse Server (server/start.sh) when that server is unreachable. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the service's wall clock follows the looper's clock, as both move together on a phone.
@Config(instrumentedPackages = "com.ixrora.video360editor.media.audio")
public class ParseAudioDownloadServiceTest {

    @Test
    public void serverDownKeepsTheListAndTheRetryFetchesTheTracksLater() throws Exception {
        final Application app = TestSupport.freshProcess();
        final Intent sync = shadowOf(app).getNextStartedService();
        final ParseAudioDownloadService service = new ParseAudioDownloadService();
        AudioManager2 audios = ApplicationV360.getAudioController();
        final List<List<AudioItem>> delivered = new CopyOnWriteArrayList<>();
        audios.addListener(list -> delivered.add(list));

        // The Parse server's address stops answering: its connections go to a closed port.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        ProxySelector normal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPort() != 1337) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                // The first connection waits until the test has sent its broadcast, so the query is in flight.
                asked.countDown();
                try {
                    answer.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        long backoff = parseRetryDelay(20);
        try {
            final List<Throwable> crashes = new CopyOnWriteArrayList<>();
            Thread fetch = new Thread(() -> {
                try {
                    service.onHandleIntent(sync);
                } catch (Throwable t) {
                    crashes.add(t);
                }
            });
            fetch.start();
            assertTrue(asked.await(30, TimeUnit.SECONDS));
            // The network comes and goes while the query fails: the request is postponed by a minute.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.idle();
            assertNull(shadowOf(app).getNextStartedService());
            answer.countDown();
            fetch.join(60000);
            assertFalse(fetch.isAlive());
            assertTrue(crashes.toString(), crashes.isEmpty());
            assertTrue(audios.getAudios().isEmpty());
            assertTrue(delivered.isEmpty());
        } finally {
            ProxySelector.setDefault(normal);
            parseRetryDelay(backoff);
        }

        // The server is back; a minute later the retry starts the service, which lists the tracks.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(ParseAudioDownloadService.class.getName(), retry.getComponent().getClassName());
        service.onHandleIntent(retry);
        String[] titles = new String[audios.getAudios().size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = audios.getAudios().get(i).getTitle();
        }
        assertArrayEquals(new String[] {"Sine E5 (660 Hz)", "Sine A5 (880 Hz)", "Sine A4 (440 Hz)"}, titles);
        assertEquals(1, delivered.size());
    }

    /** Parse backs off 1-2 s, doubling, over four retries; shortened here so the failure comes quickly. */
    private static long parseRetryDelay(long millis) throws Exception {
        Class<?> request = Class.forName("com.parse.ParseRequest");
        Method get = request.getDeclaredMethod("getDefaultInitialRetryDelay");
        Method set = request.getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
        get.setAccessible(true);
        set.setAccessible(true);
        long previous = (Long) get.invoke(null);
        set.invoke(null, millis);
        return previous;
    }
}
