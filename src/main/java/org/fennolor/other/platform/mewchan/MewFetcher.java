/*
 * Polls the client's URL on a fixed schedule, parses each JSON response into a list of mews and
 * passes them one by one to a MewHandler, then clears expired mew caches. The client holds the
 * shared state: the token is sent as a header and replaced when the server returns a new one, and
 * the error count is reset on HTTP 200 and raised on other codes. listen starts the loop and
 * shutdown stops it.
 */
package org.fennolor.other.platform.mewchan;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MewFetcher {

    private static final Logger logger = LoggerFactory.getLogger(MewFetcher.class);
    private static final ObjectMapper mapper = OTHERObjectMapperUtils.newJavascriptObjectMapper();
    /**
     * A fixed-rate task never overlaps itself, so a slow poll delays the next one instead of
     * running alongside it.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);
    private MewHandler handler = new MewHandler();

    /*
    * here we go,under this method,a loop thread will run on the background,while invoking the uri of a httpkitty.
    *
    * on every period it fetches mews from the uri, handles them and clears the expired mew caches.
    *
    */
    public void listen(final HttpKittyClient kitty) {
        // TODO scheduledThreadPoolExecutor reconnection
        scheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The period is read once when listen is called, so later setPeriod calls do not
                // change the schedule. Catching here matters because an exception escaping run
                // would stop all later runs.
                try {
                    requestForMews(kitty);
                } catch (Exception e) {
                    logger.error("Error in listen loop: {}.", e);
                }
            }
        },0,kitty.getPeriod(), TimeUnit.MILLISECONDS);
    }

    /* process and handle a msg from server */
    private void requestForMews(final HttpKittyClient kitty) throws IOException {
        // TODO use a timeout plugin
        HttpURLConnection conn = (HttpURLConnection) kitty.getUri().openConnection();
        // With the default 1000 ms period, connect waits up to 1000 ms and read up to 2000 ms.
        conn.setConnectTimeout((int) kitty.getPeriod());
        conn.setReadTimeout( (int) kitty.getPeriod()*2);
        String token = kitty.getMewToken();
        // With no token the request is still sent, only without the header.
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("mew-token", token);
        } else {
            logger.error("Token is null.");
        }
        conn.setDoInput(true);
        int code = 0;
        try {
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // A missing or empty header keeps the current token.
                String ftoken = conn.getHeaderField("mew-token");
                if (ftoken != null && !ftoken.isEmpty()) {
                    kitty.setMewToken(ftoken);
                }
                kitty.setErrorNumber(0);
                // TODO observe your mews to ensure they can be invoked under some condition.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                // readLine drops line breaks, so the lines are joined with nothing between them.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                conn.disconnect();
                logger.info("response reads:{}.", response.toString());
                List<Mew> mews = new ArrayList<Mew>();
                try {
                    // If the body cannot be parsed, the list stays empty and no mew is handled.
                    mews = mapper.readValue(response.toString(), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Mew.class));
                } catch (Exception e) {
                    logger.info("ERROR in casting mews,reads {}.", e);
                }
                for (Mew mew : mews) {
                    handler.handle(mew, kitty);
                }
            } else {
                logger.error(conn.getResponseMessage());
                // Only non-200 codes are counted; an IOException leaves the count unchanged.
                kitty.setErrorNumber(kitty.getErrorNumber() + 1);
            }
        } catch (IOException e) {
            // failed fetches are dropped; the next period tries again
        }
        // Runs after failed fetches too, unless an unchecked exception escaped above.
        MewUtil.clearExpiredMewCaches(kitty);
    }

    public int shutdown() {
        // Periodic runs are cancelled, and a poll already in progress is allowed to finish.
        scheduledThreadPoolExecutor.shutdown();
        return 0;
    }

}
