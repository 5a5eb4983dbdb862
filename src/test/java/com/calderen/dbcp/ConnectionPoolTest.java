/*
 * Drives ConnectionPool against a live MariaDB, using the settings file with minConns and maxConns
 * overridden per test. The tests cover the three constructors, pool items and raw connections, and
 * growth up to maxConns followed by a null after a wait. They also cover retrying during init,
 * recycling and destroy. Other tests cover the housekeeping thread reopening, reclaiming and
 * closing the pool. Several assertions time the calls, so some tests take seconds.
 */
package com.calderen.dbcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the MariaDB started by db/start-mariadb.sh, with the settings in example/pool.properties.
 */
class ConnectionPoolTest
{
	/**
	 * Kept in a field so destroyPool can close the last pool a test built, even after a failed
	 * assertion.
	 */
	private ConnectionPool pool;

	/**
	 * Package-private and static so ConnectionManagerTest builds its pools from the same file; the
	 * limits are stored as strings because Properties holds text.
	 */
	static Properties properties(int minConns, int maxConns) throws Exception
	{
		Properties properties = new Properties();
		try (FileInputStream poolFile = new FileInputStream("example/pool.properties"))
		{
			properties.load(poolFile);
		}
		properties.setProperty("minConns", String.valueOf(minConns));
		properties.setProperty("maxConns", String.valueOf(maxConns));
		return properties;
	}

	private Thread startHousekeeping()
	{
		Thread housekeeping = pool.createBackgroundThread();
		// Daemon so a housekeeping loop still running cannot keep the test JVM alive.
		housekeeping.setDaemon(true);
		housekeeping.start();
		return housekeeping;
	}

	@AfterEach
	void destroyPool()
	{
		// Null when a test never built a pool.
		if (pool != null)
			pool.destroy();
	}

	@Test
	void setsUpFromPropertiesOrEitherConstructorAndKeepsYoungConnections() throws Exception
	{
		Properties p = properties(2, 2);
		String driver = p.getProperty("driver"), url = p.getProperty("url"), username = p.getProperty("username"), password = p.getProperty("password");
		// Each constructor form must give a two-item pool that round robin hands back in the same
		// way.
		ConnectionPool[] pools = {
			new ConnectionPool(p),
			new ConnectionPool(driver, url, username, password, 2, 2, 1),
			new ConnectionPool(driver, url, username, password, 2, 2, 1, 60) };
		for (ConnectionPool each : pools)
		{
			pool = each;
			ConnectionPoolItem first = pool.getConnectionPoolItem();
			assertEquals(2, pool.getSize());
			Connection connection = first.getConnection();
			assertTrue(connection.isValid(1));
			pool.getConnectionPoolItem();
			first.free();
			Thread.sleep(5);
			// Round robin comes back to the first item, still on its connection: it is younger than maxAgeDays.
			ConnectionPoolItem again = pool.getConnectionPoolItem();
			assertSame(first, again);
			assertSame(connection, again.getConnection());
			pool.destroy();
		}
	}

	@Test
	void wrongPasswordHandsOutNullAndCountsNoConnection() throws Exception
	{
		// With minConns 0 init() opens nothing, so it does not wait and try again.
		Properties properties = properties(0, 1);
		properties.setProperty("password", "wrong");
		pool = new ConnectionPool(properties);
		// A refused login gives null rather than an exception, and the size stays 0 because no
		// connection opened.
		assertNull(pool.getConnectionPoolItem());
		assertNull(pool.getConnection());
		assertEquals(0, pool.getSize());
	}

	@Test
	void initTriesAgainUntilTheDatabaseLetsItIn() throws Exception
	{
		Properties p = properties(1, 1);
		Statement admin = DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password")).createStatement();
		admin.execute("DROP DATABASE IF EXISTS dbcp_late");
		// The url gets _late appended, and that database is dropped now and created one second
		// later, so the pool's first round is refused.
		p.setProperty("url", p.getProperty("url") + "_late");
		pool = new ConnectionPool(p);
		ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
		later.schedule(() -> admin.execute("CREATE DATABASE dbcp_late"), 1, TimeUnit.SECONDS);
		later.shutdown();
		// The first round is refused; init() waits 15 seconds and the second round gets in.
		assertNotNull(pool.getConnectionPoolItem());
		assertEquals(1, pool.getSize());
		// The admin connection was opened outside the pool, so it is closed here.
		admin.getConnection().close();
	}

	@Test
	void rawConnectionsGrowToMaxThenNullAfterTwoSeconds() throws Exception
	{
		pool = new ConnectionPool(properties(2, 3));
		Connection first = pool.getConnection();
		Connection second = pool.getConnection();
		// The third request goes past minConns 2 and opens a new connection, up to maxConns 3.
		Connection grown = pool.getConnection();
		assertNotSame(first, second);
		assertNotSame(second, grown);
		assertFalse(grown.isClosed());
		assertEquals(3, pool.getSize());
		long start = System.currentTimeMillis();
		// With all three out, the call waits at least two seconds before giving null.
		assertNull(pool.getConnection());
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	void poolItemsGrowToMaxThenNullAfterTenTriesAndOldItemIsReopened() throws Exception
	{
		pool = new ConnectionPool(properties(1, 2));
		ConnectionPoolItem first = pool.getConnectionPoolItem();
		// A checked-out item reports status 1, and a recycled one reports 0.
		assertEquals(1, first.getStatusId());
		ConnectionPoolItem grown = pool.getConnectionPoolItem();
		assertNotSame(first, grown);
		assertEquals(2, pool.getSize());
		// An item in use past maxAgeDays stays with its holder.
		Connection old = first.getConnection();
		// A creation time of zero makes the item older than any maxAgeDays. Because it is still in
		// use it is not reopened, so with both items out the call gives null after at least 18
		// seconds.
		first.setMillisCreated(0);
		long start = System.currentTimeMillis();
		assertNull(pool.getConnectionPoolItem());
		assertTrue(System.currentTimeMillis() - start >= 18000);
		assertFalse(old.isClosed());

		first.free();
		// Once freed, the old item is handed out again with its old connection closed and a new
		// one opened.
		assertSame(first, pool.getConnectionPoolItem());
		assertTrue(old.isClosed());
		assertTrue(first.getConnection().isValid(1));
	}

	@Test
	void freeItemIsFoundWhereverItStands() throws Exception
	{
		pool = new ConnectionPool(properties(3, 3));
		pool.getConnectionPoolItem();
		ConnectionPoolItem middle = pool.getConnectionPoolItem();
		pool.getConnectionPoolItem();
		middle.free();
		long start = System.currentTimeMillis();
		assertSame(middle, pool.getConnectionPoolItem());
		// Under two seconds shows the free middle item was found without waiting.
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	void recycleOpensNewConnectionInSameItem() throws Exception
	{
		pool = new ConnectionPool(properties(1, 1));
		ConnectionPoolItem item = pool.getConnectionPoolItem();
		int id = item.getId();
		Connection old = item.getConnection();
		// Closes the old connection and opens a new one inside the same item, keeping its id and
		// resetting its status to 0.
		Connection recycled = pool.recycleConnection(item);
		assertTrue(old.isClosed());
		assertSame(recycled, item.getConnection());
		assertTrue(recycled.isValid(1));
		assertEquals(id, item.getId());
		assertEquals(0, item.getStatusId());
	}

	@Test
	void housekeepingReopensOldIdleItemAndKeepsTestedOne() throws Exception
	{
		pool = new ConnectionPool(properties(2, 2));
		ConnectionPoolItem old = pool.getConnectionPoolItem();
		ConnectionPoolItem young = pool.getConnectionPoolItem();
		Connection oldConnection = old.getConnection(), youngConnection = young.getConnection();
		// Only this item is aged, so housekeeping must reopen it while testing and keeping the
		// young one.
		old.setMillisCreated(0);
		old.free();
		young.free();
		startHousekeeping();
		// Half a second is the time allowed for one housekeeping pass.
		Thread.sleep(500);
		assertEquals(0, pool.getInUseCount());
		assertTrue(oldConnection.isClosed());
		assertNotSame(oldConnection, old.getConnection());
		assertSame(youngConnection, young.getConnection());
		assertFalse(youngConnection.isClosed());
	}

	@Test
	void housekeepingLeavesCheckedOutItemAlone() throws Exception
	{
		pool = new ConnectionPool(properties(2, 2));
		ConnectionPoolItem item = pool.getConnectionPoolItem();
		Connection connection = item.getConnection();
		startHousekeeping();
		Thread.sleep(500);
		// The checked-out item stays counted and keeps its open connection.
		assertEquals(1, pool.getInUseCount());
		assertSame(connection, item.getConnection());
		assertFalse(connection.isClosed());
		item.free();
	}

	@Test
	void housekeepingReclaimsItemHeldPastMaxIdleSeconds() throws Exception
	{
		Properties p = properties(1, 1);
		// The last argument is 1 here, so after the 2.5-second sleep the held item is reclaimed:
		// its connection is closed and replaced, and the in-use count drops back to 0.
		pool = new ConnectionPool(p.getProperty("driver"), p.getProperty("url"), p.getProperty("username"), p.getProperty("password"), 1, 1, 1, 1);
		ConnectionPoolItem item = pool.getConnectionPoolItem();
		Connection connection = item.getConnection();
		startHousekeeping();
		Thread.sleep(2500);
		assertEquals(0, pool.getInUseCount());
		assertTrue(connection.isClosed());
		assertNotSame(connection, item.getConnection());
	}

	@Test
	void housekeepingClosesPoolAfterFailedTest() throws Exception
	{
		pool = new ConnectionPool(properties(1, 1));
		ConnectionPoolItem item = pool.getConnectionPoolItem();
		// Closing the connection outside the pool makes housekeeping's test of it fail.
		item.getConnection().close();
		item.free();
		Thread housekeeping = startHousekeeping();
		// join returns once the thread ends. After the failed test, housekeeping closes the pool
		// and stops, so both calls below give null.
		housekeeping.join(5000);
		assertFalse(housekeeping.isAlive());
		assertNull(pool.getConnection());
		assertNull(pool.getConnectionPoolItem());
	}

	@Test
	void destroyClosesEveryConnection() throws Exception
	{
		pool = new ConnectionPool(properties(2, 2));
		Connection raw = pool.getConnection();
		ConnectionPoolItem item = pool.getConnectionPoolItem();
		pool.destroy();
		// destroy closes raw connections as well as those held in items.
		assertTrue(raw.isClosed());
		assertTrue(item.getConnection().isClosed());
		assertNull(pool.getConnection());
		assertNull(pool.getConnectionPoolItem());
	}

	@Test
	void countsFollowCheckoutsFreesAndGrowth() throws Exception
	{
		pool = new ConnectionPool(properties(1, 2));
		ConnectionPoolItem item = pool.getConnectionPoolItem();
		assertEquals(1, pool.getInUseCount());
		assertEquals(1, pool.getSize());
		// A raw connection counts as in use and, past minConns 1, grows the pool.
		pool.getConnection();
		assertEquals(2, pool.getInUseCount());
		assertEquals(2, pool.getSize());
		item.free();
		// Freeing lowers the in-use count but not the size.
		assertEquals(1, pool.getInUseCount());
	}
}
