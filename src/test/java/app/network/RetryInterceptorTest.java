package app.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The capture service client's retry rule (DisplayUtils.getApi adds RetryInterceptor). */
@RunWith(RobolectricTestRunner.class)
public class RetryInterceptorTest {

    /** Gateway errors (502, 503, 504) are retried once; other answers come back as they are. */
    @Test
    public void onlyGatewayErrorsAreRetriedAndOnlyOnce() throws Exception {
        assertEquals(asList(200, 2), call(503, 200));
        assertEquals(asList(504, 2), call(502, 504, 200));
        assertEquals(asList(500, 1), call(500, 200));
    }

    /** The final code and the number of requests the server saw, for a server answering codes in turn. */
    private static List<Integer> call(Integer... codes) throws Exception {
        Deque<Integer> answers = new ArrayDeque<>(asList(codes));
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(answers.poll(), -1);
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RetryInterceptor()).build();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/namespaces/ns/videos";
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                return asList(response.code(), hits.get());
            }
        } finally {
            server.stop(0);
        }
    }
}
