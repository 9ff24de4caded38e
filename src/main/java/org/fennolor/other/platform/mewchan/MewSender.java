/*
 * Runs one daemon worker per sender that moves a client's queued mews to its hub in batches. send
 * starts the worker, which waits until the client holds a mew-token, then takes one mew with a
 * timeout of one period, adds whatever else is queued and hands the lot to post. shutdown stops
 * the worker. Both the loop and the restart guard read the running flag, so after shutdown a later
 * send starts a fresh worker.
 */
package org.fennolor.other.platform.mewchan;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the queued mews of a client to its hub: a worker takes what the queue holds and posts it
 * as one JSON array with the client's mew-token.
 */
public class MewSender {

	private static final Logger logger = LoggerFactory.getLogger(MewSender.class);

	private volatile boolean running;
	private Thread worker;
	private HttpKittyClient kitty;

	public synchronized void send(final HttpKittyClient kitty) {
		// A second call while the worker runs does nothing, so one sender never has two workers.
		if (running) {
			return;
		}
		running = true;
		this.kitty = kitty;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						// the hub knows a client by the token its first fetch brings back
						if (kitty.getMewToken() == null) {
							// With a period of 1000 the worker checks for the token every 100 ms.
							Thread.sleep(kitty.getPeriod() / 10);
							continue;
						}
						// The timeout lets the loop see running turn false even when nothing is
						// queued.
						MewToSend first = kitty.getQueue().poll(kitty.getPeriod(), TimeUnit.MILLISECONDS);
						if (first == null) {
							continue;
						}
						List<MewToSend> batch = new ArrayList<MewToSend>();
						batch.add(first);
						kitty.getQueue().drainTo(batch);
						post(kitty, batch);
					} catch (InterruptedException e) {
						// shutdown interrupts the worker, so the interrupt ends the loop, while
						// any other error is logged and the loop goes on.
						break;
					} catch (Exception e) {
						logger.error("Error in sending mews: {}.", e);
					}
				}
			}
		}, "mew-sender-" + kitty.getUri());
		worker.setDaemon(true);
		worker.start();
	}

	private void post(HttpKittyClient kitty, List<MewToSend> batch) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) kitty.getUri().openConnection();
		conn.setConnectTimeout((int) kitty.getPeriod());
		// The int cast comes before the doubling: a period of 3000 gives a 3000 ms connect timeout
		// and a 6000 ms read timeout.
		conn.setReadTimeout((int) kitty.getPeriod() * 2);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		if (kitty.getMewToken() != null) {
			conn.setRequestProperty("mew-token", kitty.getMewToken());
		}
		OutputStream out = conn.getOutputStream();
		try {
			OTHERObjectMapperUtils.getDefaultJSONMapper().writeValue(out, batch);
		} finally {
			out.close();
		}
		int code = conn.getResponseCode();
		String token = conn.getHeaderField("mew-token");
		// The stored token is replaced only by a non-empty header that comes with a successful
		// post.
		if (code == HttpURLConnection.HTTP_OK && token != null && !token.isEmpty()) {
			kitty.setMewToken(token);
		}
		conn.disconnect();
		if (code != HttpURLConnection.HTTP_OK) {
			logger.error("Hub refused {} mews with {}.", batch.size(), code);
		}
	}

	/**
	 * Stops the worker and gives the number of mews left unsent.
	 */
	public synchronized int shutdown() {
		running = false;
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		// This is zero when send was never called, and otherwise the number of mews still in the
		// client's queue.
		return kitty == null ? 0 : kitty.getQueue().size();
	}
}
