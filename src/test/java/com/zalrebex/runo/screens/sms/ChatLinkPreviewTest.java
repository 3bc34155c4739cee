/*
 * Serves a small HTML page and a PNG from a local HTTP server and checks that a received message
 * with the page's link gets a preview showing the page title and a thumbnail. The page's og:image
 * points back at the same server, so both fetches stay local. The server is created inside the
 * test and stopped after it by stopPages.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalrebex.runo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatLinkPreviewTest extends ChatTabScenario {

    private HttpServer pages;

    @After
    public void stopPages() {
        // Stopped with no delay, so the port is released before the next test.
        pages.stop(0);
    }

    /**
     * Registers a fixed 200 reply with the given content type; the body length is declared up
     * front, so the stream is closed after its single write.
     */
    private void serve(String path, String type, byte[] body) {
        pages.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void aLinkInAMessageShowsThePagesTitleAndPicture() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back into base for the
        // links.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + pages.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        serve("/pic.png", "image/png", png.toByteArray());
        serve("/news", "text/html", ("<html><head><title>Harvest news</title><meta property=\"og:image\" content=\""
                + base + "/pic.png\"></head><body>apples</body></html>").getBytes(StandardCharsets.UTF_8));
        pages.start();

        ChatScreen chat = new ChatScreen(driver, "15550001002");
        String text = "read this " + base + "/news";
        bob.sendText("15550001001", "msgIdBob1", text);
        assertTrue(driver.waitFor(() -> chat.row(text) != null, 5000));
        // The row is looked up again on each poll, and the title text and thumbnail must both be
        // shown at the same time.
        assertTrue(driver.waitFor(() -> {
            View row = chat.row(text);
            TextView title = row.findViewById(R.id.link_description);
            return title.isShown() && "Harvest news".equals(title.getText().toString())
                    && row.findViewById(R.id.link_thumb).isShown();
        }, 10000));
    }
}
