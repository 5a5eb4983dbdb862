/*
 * Keeps a pool of JDBC connections in a synchronized list of ConnectionPoolItem entries, each
 * tagged AVAILABLE, IN_USE or LOCKED. Settings come from a constructor, a Properties object or
 * setters, and init() opens minConnections connections with retries; both checkout methods call
 * init() first while the pool is not initialized. getConnection() and getConnectionPoolItem() scan
 * the list round-robin from the shared connectionIndex, mark the first free item IN_USE with a
 * lock timestamp, and open a new item when none is free and maxConnections allows. As a TimerTask,
 * run() repeats housekeeping passes under the list lock: it clears warnings, recycles items held
 * too long or older than maxAgeMillis, and tests idle items with SELECT 1; a failed test ends the
 * loop and calls destroy. destroy() clears available, so later checkouts return null, and then
 * closes every connection in the list.
 */
package com.calderen.dbcp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends TimerTask, which is Runnable, so the pool can be scheduled on a Timer or wrapped in a
 * Thread by createBackgroundThread().
 */
public class ConnectionPool extends TimerTask {

	private static final Logger logger = LogManager.getLogger();

	public static final String COLON_SPACE = ": ";
	public static final String COMA_SPACE = ", ";
	public static final String RIGHTPAREN = ")";
	public static final String APOS_RIGHTPAREN = "')";
	public static final String APOS = "'";

	/**
	 * Keys read by the Properties constructor.
	 */
	private static final String ID = "id";
	private static final String URL = "url";
	private static final String DRIVER = "driver";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String MINCONNS = "minConns";
	private static final String MAXCONNS = "maxConns";
	private static final String MAXAGEDAYS = "maxAgeDays";

	/**
	 * Validation query that run() sends on each idle connection. Statement.execute returns true
	 * only when the first result is a ResultSet.
	 */
	private static final String SELECT_1 = "SELECT 1";

	private String version = null;
	private String appVersion = null;

	/**
	 * init() makes twice this many attempts (20), and a 15 s wait after each failure allows about
	 * 300 s in all; getConnectionPoolItem() runs this many rounds with a 2 s sleep each.
	 */
	private static final int MAX_CONN_ATTEMPTS = 10;
	/**
	 * Becomes maxIdleMillis = 60000 in init() unless another value is passed to the constructor or
	 * the setter.
	 */
	private final int DEFAULT_MAX_IDLE_SECONDS = 60;
	/**
	 * 24 * 60 * 60 * 1000 milliseconds, used to turn maxAgeDays into maxAgeMillis.
	 */
	private final double DAY_MILLIS = 86400000d;
	/**
	 * Status codes double as indexes into statuses; run() and getInUseCount() treat any value
	 * above AVAILABLE as checked out.
	 */
	private static final int AVAILABLE = 0;
	private static final int IN_USE = 1;
	private static final int LOCKED = 2;

	private static final String[] statuses = {
			"AVAILABLE",
			"IN_USE",
			"LOCKED"
	};

	/**
	 * Created by init(). Every full scan and destroy() synchronize on this list, because the
	 * synchronized wrapper locks single calls but not iteration.
	 */
	private List<ConnectionPoolItem> connectionPoolItemList;

	private String description = null;
	private String name;

	private String databaseDriver;
	private String databaseUrl;
	private String databaseUsername;
	private String databasePassword;

	/**
	 * Number of opened items. It also bounds the round-robin cursor and supplies the id of the
	 * next item.
	 */
	private int activeConnections;
	/**
	 * Shared cursor: init() uses it as its loop counter, and both checkout methods advance it
	 * between calls.
	 */
	private int connectionIndex;
	private int connectionPrev;
	private int minConnections;
	private int maxConnections;
	private int mostConnections;

	/**
	 * int milliseconds derived in init(). Casting a double above Integer.MAX_VALUE clamps it, so
	 * maxAgeDays 30 gives 2,147,483,647 ms (about 24.8 days).
	 */
	private int maxAgeMillis;
	private int maxIdleSeconds;
	/**
	 * Floor for maxAgeMillis: maxAgeDays 0 gives 0 ms, which init() raises to 60000.
	 */
	private int minAgeMillis = 60000;
	private double maxAgeDays;
	/**
	 * A value of 0 turns off the overdue check in run().
	 */
	private long maxIdleMillis;
	/**
	 * Set only after init() finishes its opening loop; until then each checkout call runs init()
	 * again.
	 */
	private boolean initialized = false;
	/**
	 * Cleared by destroy(); while false, both checkout methods return null without scanning.
	 */
	private boolean available = true;

	/**
	 * Holds the warnings read from the most recent connection in run().
	 */
	private SQLWarning currentSqlWarning;

	private String pid;
	private String pidFileExt = ".pid";
	private String pidFileName = null;
	/**
	 * -1 means unset; getDatabaseId() returns it unchanged.
	 */
	private int databaseId = -1;
	private int id = -1;
	private Date dateUpdated = null;
	private Date dateCreated = null;


	// ---  CONSTRUCTOR ---

	public ConnectionPool() {
		logger.debug("()");
	}

	public ConnectionPool(int id) {
		logger.debug("(" + id + ")");
		this.id = id;
	}

	/**
	 * The same string is parsed as the numeric id and kept as the name; a non-numeric string makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public ConnectionPool(String id) {
		logger.debug("('" + id + "'");
		this.id = Integer.parseInt(id);
		this.name = id;
	}

	/**
	 * Only stores settings; no connection opens until init().
	 */
	public ConnectionPool(String databaseDriver, String databaseUrl, String databaseUsername, String databasePassword, int minConnections, int maxConnections, double maxAgeDays) throws IOException {
		// The password is masked in the log line.
		logger.debug("(databaseDriver: " + databaseDriver + ", databaseUrl: " + databaseUrl + ", databaseUsername: " + databaseUsername + ", databasePassword: ****" + ", minConnections: " + minConnections + ", maxConnections: " + maxConnections + ", maxAgeDays: " + maxAgeDays + ")");
		this.databaseUrl = databaseUrl;
		this.databaseDriver = databaseDriver;
		this.databaseUsername = databaseUsername;
		this.databasePassword = databasePassword;
		this.minConnections = minConnections;
		this.maxConnections = maxConnections;
		this.maxAgeDays = maxAgeDays;
		this.maxIdleSeconds = DEFAULT_MAX_IDLE_SECONDS;
	}

	/**
	 * Same as the previous constructor with an explicit idle limit; 0 turns off recycling of
	 * overdue checkouts in run().
	 */
	public ConnectionPool(String databaseDriver, String databaseUrl, String databaseUsername, String databasePassword, int minConnections, int maxConnections, double maxAgeDays, int maxIdleSeconds) throws IOException {
		logger.debug("(databaseDriver: " + databaseDriver + ", databaseUrl: " + databaseUrl + ", databaseUsername: " + databaseUsername + ", databasePassword: ****" + ", minConnections: " + minConnections + ", maxConnections: " + maxConnections + ", maxAgeDays: " + maxAgeDays + ", maxIdleSeconds: " + maxIdleSeconds + ")");
		this.databaseUrl = databaseUrl;
		this.databaseDriver = databaseDriver;
		this.databaseUsername = databaseUsername;
		this.databasePassword = databasePassword;
		this.minConnections = minConnections;
		this.maxConnections = maxConnections;
		this.maxAgeDays = maxAgeDays;
		this.maxIdleSeconds = maxIdleSeconds;
	}

	/**
	 * A missing or unparsable id, minConns, maxConns or maxAgeDays keeps its field default (-1 for
	 * id, 0 for the rest).
	 */
	public ConnectionPool(Properties properties) throws IOException {

		logger.debug("(properties)");

		logger.debug("properties.size() = " + properties.size());

		try {
			this.id = Integer.parseInt(properties.getProperty(ID));
		} catch (Exception e) {
		}
		this.databaseUrl = properties.getProperty(URL);
		this.databaseDriver = properties.getProperty(DRIVER);
		this.databaseUsername = properties.getProperty(USERNAME);
		this.databasePassword = properties.getProperty(PASSWORD);
		try {
			this.minConnections = Integer.parseInt(properties.getProperty(MINCONNS));
		} catch (Exception e) {
		}
		try {
			this.maxConnections = Integer.parseInt(properties.getProperty(MAXCONNS));
		} catch (Exception e) {
		}
		try {
			// get() reads the table itself and skips any Properties defaults; a non-String value
			// fails the cast and keeps maxAgeDays at 0.
			this.maxAgeDays = new Double((String) properties.get(MAXAGEDAYS));
		} catch (Exception e) {
		}
		this.maxIdleSeconds = DEFAULT_MAX_IDLE_SECONDS;
	}

	public void init() throws SQLException {
		boolean connectionsCreated = false;
		// 20 attempts in all.
		int connectionAttempts = MAX_CONN_ATTEMPTS * 2;
		logger.debug("init()");
		logger.debug("this.databaseDriver = " + this.databaseDriver);
		// Example: maxAgeDays 0.5 gives 43,200,000 ms.
		this.maxAgeMillis = (int) (this.maxAgeDays * this.DAY_MILLIS);

		if (this.maxAgeMillis < this.minAgeMillis) {
			this.maxAgeMillis = this.minAgeMillis;
		}

		// Multiplied as int before widening to long: 60 seconds gives 60000.
		this.maxIdleMillis = maxIdleSeconds * 1000;
		// Each init() call replaces the list, so items from an earlier failed call are no longer
		// tracked.
		this.connectionPoolItemList = Collections.synchronizedList(new ArrayList<>(this.maxConnections));
		logger.info(this.getAppVersion());
		logger.info("  this.id                   = " + this.id);
		logger.info("  this.databaseDriver       = " + this.databaseDriver);
		logger.info("  this.databaseUrl          = " + this.databaseUrl);
		logger.info("  this.databaseUsername     = " + this.databaseUsername);
		logger.info("  this.minConnections       = " + this.minConnections);
		logger.info("  this.maxConnections       = " + this.maxConnections);
		logger.info("  this.maxAgeDays           = " + this.maxAgeDays);
		logger.info("  this.maxAgeMillis         = " + this.maxAgeMillis);
		logger.info("  this.maxIdleSeconds       = " + this.maxIdleSeconds);
		logger.info("  this.maxIdleMillis        = " + this.maxIdleMillis);

		for (int i = 0; i < connectionAttempts; i++) {
			try {
				// Items opened before a failure stay in the list, and a retry starts again from 0,
				// so items from each attempt add up. createConnection() returning null for a
				// missing driver throws nothing, so this loop still counts as success.
				for (this.connectionIndex = 0; this.connectionIndex < minConnections; connectionIndex++) {
					createConnection();
				}
				connectionsCreated = true;
				logger.info("  Connections created  = " + this.activeConnections);
			} catch (SQLException e) {
				// Fixed wait of 15 seconds between attempts; an interrupt only cuts the wait
				// short.
				long sleepMillis = 15000;
				logger.debug("DB connection attempt #" + i + " of " + connectionAttempts + ". Failed on connectionIndex " + this.connectionIndex + ". Will try again in " + sleepMillis + " milliseconds.");
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e1) {
				}
				continue;
			}
			break;

		}
		// After all attempts fail, initialized stays false, and the next checkout calls init()
		// again.
		if (!connectionsCreated) {
			logger.info("Connections created  = " + this.activeConnections);
			return;
		}
		this.initialized = true;
	}

	/**
	 * The thread runs run() on this pool, so its housekeeping loop ends only after a failed
	 * connection test.
	 */
	public Thread createBackgroundThread() {
		logger.debug("createBackgroundThread()");
		return new Thread(this);
	}

	public String getAppVersion() {
		logger.debug("getAppVersion()");
		return appVersion;
	}

	public void run() {

		logger.debug("run()");

		boolean running = true;
		Statement statement = null;
		String currentCatalog = null;
		Connection connection = null;
		int statusId = -1;
		long millisCreated = 0;
		long millisLocked = 0;

		// Passes follow each other with no pause while running is true.
		while (running) {
			logger.info("Running housekeeping thread ...");
			// The lock is held for the whole pass, so checkouts that need the list wait until it
			// ends.
			synchronized (this.connectionPoolItemList) {

				int connectionNumber = 0;
				for (Iterator<ConnectionPoolItem> connectionPoolItemIterator = this.connectionPoolItemList.iterator(); connectionPoolItemIterator.hasNext(); ) {

					connectionNumber++;

					ConnectionPoolItem connectionPoolItem = connectionPoolItemIterator.next();
					connection = connectionPoolItem.getConnection();
					statusId = connectionPoolItem.getStatusId();
					millisCreated = connectionPoolItem.getMillisCreated();
					millisLocked = connectionPoolItem.getMillisLocked();

					logger.debug(connectionPoolItem + "; statusId = " + statusId);

					logger.debug("Connection " + connectionNumber + ", statusId = " + statusId);
					logger.debug("connectionPoolItem.getName() = " + connectionPoolItem.getName());

					try {
						// Clearing the warnings after logging them means each one is reported in a
						// single pass.
						currentSqlWarning = connection.getWarnings();
						if (currentSqlWarning != null) {
							logger.warn("");
							logger.warn("Warnings on connection " + connectionNumber + " " + currentSqlWarning);
							connection.clearWarnings();
						}
					} catch (SQLException e) {
						logger.info("Cannot access Warnings: " + e);
					}

					// Age counts from creation or the last recycle, not from checkout.
					long age = System.currentTimeMillis() - millisCreated;
					logger.debug("Connection " + connectionNumber + " (statusId = " + statusId + ", status = " + statuses[statusId] + ", age = " + age + ")");

					try {

						// Is it in use?
						if (statusId > AVAILABLE) {
							long timeInUse = System.currentTimeMillis() - millisLocked;
							logger.info("Connection " + connectionNumber + " (statusId " + statusId + ") in use for " + timeInUse + " milliseconds. " + connectionPoolItem.getStatement());

							// Has the Connection been out too long?!
							if (maxIdleMillis != 0 && timeInUse > maxIdleMillis) {
								logger.info("Connection " + connectionNumber + " (" + this.getId() + ", " + this.getName() + ") failed to be returned in " + maxIdleMillis + " milliseconds. Recycling...");
								// recycle 
								recycleConnection(connectionPoolItem);
								continue;
							}
							// Checked out and not overdue: left alone.
							continue;
						}

						// Test the connection
						connectionPoolItem.setStatusId(LOCKED);
						logger.info("Connection " + connectionNumber + " offline. statusId = " + connectionPoolItem.getStatusId() + " , status = " + statuses[connectionPoolItem.getStatusId()]);

						logger.debug("(age > maxAgeMillis) = (" + age + " > " + maxAgeMillis + ") = " + (age > maxAgeMillis));

						// Recycling also sets AVAILABLE, so an aged item skips the test in this
						// pass.
						if (age > maxAgeMillis) {
							recycleConnection(connectionPoolItem);
							continue;
						}

						statement = connection.createStatement();
						boolean executed = statement.execute(SELECT_1);
						logger.debug("executed = " + executed);

						if (executed) {
							connectionPoolItem.setStatusId(AVAILABLE);
							logger.debug("Connection " + connectionNumber + " back online. statusId = " + connectionPoolItem.getStatusId() + " , status = " + statuses[connectionPoolItem.getStatusId()]);
						}

					} catch (SQLException e) {
						logger.info(
								"Test connection failed! Connection " + connectionNumber + " (" + this.getId() + ", " + this.getName() + ")");

						StringWriter stringWriter = new StringWriter();
						PrintWriter printWriter = new PrintWriter(stringWriter);
						e.printStackTrace(printWriter);
						logger.debug(stringWriter.toString());

						closeConnection(connectionPoolItem);
						running = false;

					} finally {

						// statement is declared outside the loop and never reset, so an item that
						// skips the test closes the previous item's statement again; JDBC treats
						// closing a closed Statement as a no-op.
						if (statement != null) {
							try {
								statement.close();
							} catch (SQLException e) {
							}
						}
					}
				}
			}
		}
		try {
			// The argument only appears in destroy's message, because destroy does not wait. The
			// SQLException it throws when items were checked out is only logged.
			destroy(1000);
		} catch (SQLException e) {

			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logger.debug(stringWriter.toString());

		}
	}

	/**
	 * Returns null if destroy() has run, or if no item is free and no new one can be opened; in
	 * the latter case it first sleeps 2 s.
	 */
	public Connection getConnection() throws SQLException, Exception {
		logger.debug("getConnection()");

		if (!this.initialized) {
			init();
		}
		if (this.available) {

			try {
				// The scan holds the list lock, so two callers, or a housekeeping pass, cannot take
				// the same item.
				synchronized (this.connectionPoolItemList) {
					// Visits each item at most once, starting just after the last position and
					// wrapping at activeConnections. Example: with 3 items and connectionIndex 2,
					// it visits 1 of 3 slots in the order 0, 1, 2.
					for (int j = 0; j < this.connectionPoolItemList.size(); j++) {
						if (++this.connectionIndex >= this.activeConnections) {
							this.connectionIndex = 0;
						}

						logger.debug("this.connectionIndex = " + this.connectionIndex);

						ConnectionPoolItem connectionPoolItem = this.connectionPoolItemList.get(this.connectionIndex);

						logger.debug("connectionPoolItem = " + connectionPoolItem);

						int statusId = connectionPoolItem.getStatusId();

						logger.debug(j + " getConnection() ID = " + this.getId() + ", connectionIndex = " + this.connectionIndex + ", statusId = " + statusId);

						if (statusId == AVAILABLE) {
							Connection connection = connectionPoolItem.getConnection();

							// An item marked AVAILABLE whose connection is closed is skipped and
							// keeps its status.
							if (connection != null && !connection.isClosed()) {
								connectionPoolItem.setStatusId(IN_USE);
								connectionPoolItem.setMillisLocked(System.currentTimeMillis());

								this.connectionPrev = this.connectionIndex;
								logger.debug(j + " getConnection() ID = " + this.getId() + ", returning connection index #" + this.connectionIndex);
								return connection;
							}
						} else {
							logger.debug(j + " getConnection() ID = " + this.getId() + ", connection index #" + this.connectionIndex + " is taken.");
						}
					}
				}

			} catch (IndexOutOfBoundsException e) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter pw = new PrintWriter(stringWriter);
				e.printStackTrace(pw);
				logger.info(stringWriter.toString());
			} catch (SQLException e) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter pw = new PrintWriter(stringWriter);
				e.printStackTrace(pw);
				logger.info(stringWriter.toString());
			}

			logger.debug("getConnection(): No connection available.");

			logger.debug("getConnection(): Add new connection to the pool.");

			// Locking on this lets only one caller at a time check activeConnections against
			// maxConnections and grow the pool.
			synchronized (this) {
				if (this.activeConnections < this.maxConnections) {
					try {
						logger.debug("Creating new connection " + this.activeConnections + " and adding to pool: " + this.getName());
						// The new item is appended to the list and handed out at once as IN_USE;
						// the cursor is not moved to it.
						ConnectionPoolItem connectionPoolItem = createConnection();
						// createConnection() returns null when the connection could not be opened
						Connection connection = connectionPoolItem != null ? connectionPoolItem.getConnection() : null;

						if (connection != null && !connection.isClosed()) {
							connectionPoolItem.setStatusId(IN_USE);
							connectionPoolItem.setMillisLocked(System.currentTimeMillis());

							this.connectionPrev = this.connectionIndex;
							logger.debug("getConnection() ID = " + this.getId() + ", returning connection index #" + this.connectionIndex);
							return connection;
						}

					} catch (SQLException e) {
						logger.error("Unable to create new connection.", e);
					}

				}
			}
			try {
				// Sleeps 2 s before returning null; an interrupt skips the rest of the wait and
				// also gives null.
				Thread.sleep(2000);
				return null;
			} catch (InterruptedException e) {
			}
			return null;
		}
		logger.info("Unsuccessful getConnection() request during destroy()");
		return null;
	}

	/**
	 * Returns the item rather than the raw connection. It returns null at once if the list is
	 * empty or the pool is destroyed, and otherwise after MAX_CONN_ATTEMPTS rounds without a free
	 * item.
	 */
	public ConnectionPoolItem getConnectionPoolItem() throws SQLException {
		logger.debug("getConnectionPoolItem()");

		if (!this.initialized) {
			init();
		}
		if (this.available) {

			if ((this.connectionPoolItemList != null) && (0 < this.connectionPoolItemList.size())) {
				logger.debug("connectionPoolItemList.size() = " + this.connectionPoolItemList.size());

				for (int i = 1; i <= MAX_CONN_ATTEMPTS; i++) {
					logger.debug("getConnectionPoolItem(): ID = " + this.getId() + ", connectionIndex = " + this.connectionIndex + ", activeConnections = " + this.activeConnections + ", attempt = " + i);

					try {
						int itemsChecked = 0;
						// The cursor may point past the end after earlier calls, so it wraps
						// before the first read.
						if (this.connectionIndex >= this.activeConnections) {
							this.connectionIndex = 0;
						}

						ConnectionPoolItem connectionPoolItem = null;
						long millisCreated = 0;

						// Locks the list once per item rather than for the whole scan, so run() or
						// another caller can act between items.
						do {
							synchronized (this.connectionPoolItemList) {

								logger.debug("connectionPoolItem = connectionPoolItemList.get(" + this.connectionIndex + ")");

								// Post-increment moves the cursor past the item read, so
								// connectionPrev records the position after the returned item.
								connectionPoolItem = this.connectionPoolItemList.get(this.connectionIndex++);
								logger.debug("connectionPoolItem = " + connectionPoolItem);

								if (connectionPoolItem != null) {
									millisCreated = connectionPoolItem.getMillisCreated();
									logger.debug("millisCreated = " + millisCreated);

									long age = System.currentTimeMillis() - millisCreated;
									logger.debug("age = " + age);
									logger.debug("age(" + age + ") > this.maxAgeMillis(" + this.maxAgeMillis + ")? = " + (age > this.maxAgeMillis));
									// An available connection older than maxAgeMillis is reopened
									// in place, so a recycled item can be handed out in the same
									// step; one in use is left to its holder.
									if (age > this.maxAgeMillis && connectionPoolItem.getStatusId() == AVAILABLE) {
										recycleConnection(connectionPoolItem);
									}
									int statusId = connectionPoolItem.getStatusId();
									logger.debug("statusId = " + statusId);

									if (statusId == AVAILABLE) {
										connectionPoolItem.setStatusId(IN_USE);
										connectionPoolItem.setMillisLocked(System.currentTimeMillis());

										this.connectionPrev = this.connectionIndex;
										logger.debug("return " + connectionPoolItem);
										return connectionPoolItem;
									}
									// Only items that are not handed out are counted. Example:
									// with 4 items all IN_USE, the scan stops after 4 checks and
									// the pool tries to grow.
									itemsChecked++;
									if (this.connectionIndex >= this.activeConnections) {
										this.connectionIndex = 0;
									}
								}
							}
						} while ((itemsChecked < this.activeConnections) && (connectionPoolItemList != null) && (0 < this.connectionPoolItemList.size()));
					} catch (IndexOutOfBoundsException e0) {
						StringWriter stringWriter = new StringWriter();
						PrintWriter pw = new PrintWriter(stringWriter);
						e0.printStackTrace(pw);
						logger.info(stringWriter.toString());
					}

					logger.debug("getConnection(): Add new connection to the pool.");

					// A new item is added but not returned here; the next round can find it after
					// the sleep.
					synchronized (this) {
						if (this.activeConnections < this.maxConnections) {
							try {
								logger.info("Creating new connection " + this.activeConnections + " and adding to pool: " + this.getName());
								createConnection();

							} catch (SQLException e) {
								logger.error("Unable to create new connection.", e);
							}
						}
					}

					// The round always sleeps 2 s before the next scan, even after adding an item.
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
					}
					logger.info("Connections Exhausted! Wait and try again in loop " + i);
					logger.info("End of try 10 times loop");
				}
			}
		} else {
			logger.info("Unsuccessful getConnection() request during destroy()");
		}

		return null;
	}

	/**
	 * Measures from millisLocked, the time of checkout. After a recycle millisLocked is 0, so the
	 * result equals the current epoch time in milliseconds.
	 */
	public long getAge(ConnectionPoolItem connectionPoolItem) {
		logger.debug("getAge(connectionPoolItem)");
		return System.currentTimeMillis() - connectionPoolItem.getMillisLocked();
	}


	private ConnectionPoolItem createConnection() throws SQLException {

		logger.debug("createConnection()");

		Date now = new Date();

		// The counter is raised before the open is attempted, so the first item gets id 1. A
		// failed open takes it back.
		++this.activeConnections;
		try {
			logger.debug("Opening connection " + this.activeConnections + " to " + this.databaseUrl + " at " + now.toString());
			// Loading the driver class lets it register with DriverManager before the connection
			// is requested.
			Class.forName(this.databaseDriver);
			Connection connection = DriverManager.getConnection(this.databaseUrl, this.databaseUsername,
					this.databasePassword);
			logger.info("Opened connection " + this.activeConnections + " to " + this.databaseUrl + " at " + now.toString());

			// The item id is the new count, so ids follow the order in which items were opened.
			ConnectionPoolItem connectionPoolItem = new ConnectionPoolItem(this.activeConnections, connection);
			this.connectionPoolItemList.add(connectionPoolItem);

			// A failed open is logged and thrown, so init() waits and tries again; a missing driver
			// class is logged and gives null, so callers must check for null.
			return connectionPoolItem;

		} catch (ClassNotFoundException e) {

			--this.activeConnections;
			logger.error("ClassNotFoundException in createConnection(): " + e.getMessage());
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logger.error(stringWriter.toString());

		} catch (Exception e) {

			--this.activeConnections;
			logger.warn("Exception in createConnection(): " + e.getMessage());
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logger.error(stringWriter.toString());
			// Other exceptions, such as runtime ones, are logged only, and the method then returns
			// null.
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}

		}
		return null;
	}

	/**
	 * Closes the item's connection but leaves the item in the list with its status, and leaves
	 * activeConnections unchanged. A null connection ends in the general catch.
	 */
	private void closeConnection(ConnectionPoolItem connectionPoolItem) {
		logger.debug("closeConnection(connectionPoolItem)");
		Date now = new Date();
		try {
			connectionPoolItem.getConnection().close();
		} catch (SQLException e) {

			logger.debug("Unable to close connection " + connectionPoolItem.getId() + "  " + e.getMessage());
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logger.error(stringWriter.toString());
		} catch (Exception e) {

			logger.debug("Unable to close connection " + connectionPoolItem.getId());
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logger.error(stringWriter.toString());
		}
	}

	/**
	 * Reopens the item in place, so it keeps its id and its position in the list. A failed close
	 * is ignored; a failed reconnect returns null and leaves the item's status and timestamps as
	 * they were.
	 */
	public Connection recycleConnection(ConnectionPoolItem connectionPoolItem) {
		logger.debug("recycleConnection(connectionPoolItem)");

		Date now = new Date();

		try {
			/*
			 *  Close connection 
			 */
			try {
				connectionPoolItem.getConnection().close();
			} catch (SQLException e0) {
				logger.debug("Error! Can't close connection! " + e0.getMessage());
			}

			// Reconnect...
			logger.debug("Recycling connection " + connectionPoolItem.getId() + " to '" + this.databaseUrl + "' at " + now.toString());

			Class.forName(this.databaseDriver);
			Connection connection = DriverManager.getConnection(this.databaseUrl, this.databaseUsername, this.databasePassword);

			connectionPoolItem.setConnection(connection);
			connectionPoolItem.setMillisCreated(now.getTime());
			// Zeroing the lock time marks the item as not checked out.
			connectionPoolItem.setMillisLocked(0);
			connectionPoolItem.setStatusId(AVAILABLE);
			connectionPoolItem.resetAge();
			return connection;

		} catch (ClassNotFoundException e) {
			logger.error("Error creating connection: " + e);

		} catch (Exception e) {

			logger.warn("Exception in createConnection(): " + e.getMessage());
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			logger.error(stringWriter.toString());

		}

		return null;
	}

	/**
	 * available is cleared first, so checkouts that start later return null. The in-use count is
	 * taken before anything is closed. The list and activeConnections are left as they are.
	 */
	public void destroy(int millis) throws SQLException {

		logger.debug("destroy(" + millis + ")");

		this.available = false;
		long start = System.currentTimeMillis();
		int inUseCount = getInUseCount();

		synchronized (this.connectionPoolItemList) {
			for (Iterator<ConnectionPoolItem> iterator = this.connectionPoolItemList.iterator(); iterator.hasNext(); ) {
				ConnectionPoolItem connectionPoolItem = iterator.next();
				Connection connection = connectionPoolItem.getConnection();

				try {
					connection.close();
				} catch (SQLException e) {
					logger.error("Cannot close connections on Destroy");
				}
			}
		}

		// The exception is thrown only after every connection has been closed.
		if (inUseCount > 0) {
			String msg = "Unsafe shutdown: Had to close " + inUseCount + " active DB connections after " + millis + "ms";
			logger.warn(msg);
			throw new SQLException(msg);
		}
	}

	/**
	 * Uses 10000 for the message and ignores the exception, so callers get no sign of in-use
	 * connections.
	 */
	public void destroy() {

		logger.debug("destroy()");

		try {
			destroy(10000);
		} catch (SQLException e) {
		}
	}

	/*
	 *  Get the number of checked out (in use) connections
	 */
	public int getInUseCount() {

		logger.debug("getInUseCount()");

		int inUseCount = 0;
		synchronized (connectionPoolItemList) {
			for (Iterator<ConnectionPoolItem> iterator = this.connectionPoolItemList.iterator(); iterator.hasNext(); ) {
				ConnectionPoolItem connectionPoolItem = iterator.next();
				if (connectionPoolItem.getStatusId() > AVAILABLE) {
					inUseCount++;
				}
			}
		}
		return inUseCount;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * @param dateUpdated the dateUpdated to set
	 */
	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	/**
	 * @return the dateUpdated
	 */
	public Date getDateUpdated() {
		return dateUpdated;
	}

	/**
	 * @param dateCreated the dateCreated to set
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * @return the dateCreated
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDatabaseUrl(String databaseUrl) {
		this.databaseUrl = databaseUrl;
	}

	public String getDatabaseUrl() {
		return this.databaseUrl;
	}

	public void setDatabaseDriver(String databaseDriver) {
		this.databaseDriver = databaseDriver;
	}

	public String getDatabaseDriver() {
		return this.databaseDriver;
	}

	public void setDatabaseUsername(String databaseUsername) {
		this.databaseUsername = databaseUsername;
	}

	public String getDatabaseUsername() {
		return this.databaseUsername;
	}

	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = databasePassword;
	}

	public String getDatabasePassword() {
		return this.databasePassword;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMinConnections(int minConnections) {
		this.minConnections = minConnections;
	}

	public int getMinConnections() {
		return minConnections;
	}

	public void setMostConnections(int mostConnections) {
		this.mostConnections = mostConnections;
	}

	public int getMostConnections() {
		return mostConnections;
	}

	public void setMaxAgeDays(double maxAgeDays) {
		this.maxAgeDays = maxAgeDays;
	}

	public double getMaxAgeDays() {
		return maxAgeDays;
	}

	public void setMaxIdleSeconds(int maxIdleSeconds) {
		this.maxIdleSeconds = maxIdleSeconds;
	}

	public int getMaxIdleSeconds() {
		return maxIdleSeconds;
	}

	/**
	 * Counts every opened item, including those closed by closeConnection or destroy().
	 */
	public int getSize() {
		return this.activeConnections;
	}

	public void setDatabaseId(int databaseId) {
		logger.debug("setDatabaseId(" + databaseId + ")");
		this.databaseId = databaseId;
	}

	public int getDatabaseId() {
		if (this.databaseId != -1) {
			return this.databaseId;
		}
		return -1;
	}

}
