/*
 * Stand-in for MiniConnectionPoolManager, which no registry serves: a small pool of pooled
 * connections of a ConnectionPoolDataSource, at most maxConnections in use at once.
 */
package biz.source_code.miniConnectionPoolManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class MiniConnectionPoolManager {

	private final ConnectionPoolDataSource dataSource;
	private final Semaphore semaphore;
	private final Deque<PooledConnection> idle = new ArrayDeque<PooledConnection>();
	/**
	 * Fixed at 60 seconds in this stub, the default of the real pool, which also has a constructor
	 * that takes the timeout in seconds.
	 */
	private final int timeoutSeconds = 60;
	private boolean disposed;

	private final ConnectionEventListener listener = new ConnectionEventListener() {
		@Override
		public void connectionClosed(ConnectionEvent event) {
			recycle((PooledConnection) event.getSource(), true);
		}

		@Override
		public void connectionErrorOccurred(ConnectionEvent event) {
			recycle((PooledConnection) event.getSource(), false);
		}
	};

	public MiniConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections) {
		this.dataSource = dataSource;
		this.semaphore = new Semaphore(maxConnections, true);
	}

	/**
	 * A connection of the pool; closing it gives it back.
	 */
	public Connection getConnection() throws SQLException {
		try {
			if (!semaphore.tryAcquire(timeoutSeconds, TimeUnit.SECONDS)) {
				throw new SQLException("Timeout while waiting for a free database connection.");
			}
		} catch (InterruptedException e) {
			throw new SQLException("Interrupted while waiting for a database connection.", e);
		}
		try {
			PooledConnection pooled;
			synchronized (this) {
				if (disposed) {
					throw new IllegalStateException("Connection pool has been disposed.");
				}
				pooled = idle.poll();
			}
			if (pooled == null) {
				pooled = dataSource.getPooledConnection();
				pooled.addConnectionEventListener(listener);
			}
			return pooled.getConnection();
		} catch (SQLException e) {
			semaphore.release();
			throw e;
		} catch (RuntimeException e) {
			semaphore.release();
			throw e;
		}
	}

	private void recycle(PooledConnection pooled, boolean reusable) {
		synchronized (this) {
			if (reusable && !disposed) {
				idle.push(pooled);
				pooled = null;
			}
		}
		if (pooled != null) {
			try {
				pooled.close();
			} catch (SQLException e) {
				// the connection is dropped either way
			}
		}
		semaphore.release();
	}

	public synchronized void dispose() throws SQLException {
		disposed = true;
		SQLException failure = null;
		while (!idle.isEmpty()) {
			try {
				idle.poll().close();
			} catch (SQLException e) {
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
