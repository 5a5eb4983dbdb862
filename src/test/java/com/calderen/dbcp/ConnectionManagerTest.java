/*
 * Exercises ConnectionManager against a live MariaDB pool. It covers the static set of named SQL
 * strings shared by every manager, statements prepared from keys or from literal SQL, and per-user
 * variants that run in the database named after the user number. It also covers the commit and
 * rollback cycle that borrows and returns pool items. A one-connection setup pool creates the
 * tables and procedures once. Each test gets a fresh pool of one to two connections and starts
 * with no statements loaded, because the set is static and would otherwise carry over between
 * tests.
 */
package com.calderen.dbcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the MariaDB started by db/start-mariadb.sh; user 42's database is named `42`.
 */
class ConnectionManagerTest
{
	/**
	 * Built fresh before each test and destroyed after it, so checkout counts start at zero.
	 */
	private ConnectionPool pool;

	@BeforeAll
	static void createTablesAndProcedures() throws Exception
	{
		// One connection is enough because setup runs its statements one after another on a single
		// manager.
		ConnectionPool setupPool = new ConnectionPool(ConnectionPoolTest.properties(1, 1));
		ConnectionManager setup = new ConnectionManager(setupPool);
		for (String sql : new String[] {
			"CREATE OR REPLACE TABLE note (id INT AUTO_INCREMENT PRIMARY KEY, text VARCHAR(100))",
			"CREATE OR REPLACE PROCEDURE add_note(IN t VARCHAR(100)) INSERT INTO note (text) VALUES (t)",
			"CREATE DATABASE IF NOT EXISTS `42`",
			"CREATE OR REPLACE TABLE `42`.note (id INT AUTO_INCREMENT PRIMARY KEY, text VARCHAR(100))",
			"CREATE OR REPLACE PROCEDURE `42`.user_db(OUT name VARCHAR(64)) SELECT DATABASE() INTO name" })
		{
			// CREATE OR REPLACE gives every run empty tables. note and add_note live in the
			// default database, while the `42` copies and user_db serve the per-user tests.
			setup.prepareStatement(sql).execute();
		}
		setup.commit();
		setupPool.destroy();
	}

	@BeforeEach
	void newPoolAndNoStatements() throws Exception
	{
		pool = new ConnectionPool(ConnectionPoolTest.properties(1, 2));
		pool.init();
		// statementsProperties is static. Clearing it stops one test's keys from reaching the
		// next, and loadStatementNeedsLoadedSet relies on it starting null.
		ConnectionManager.statementsProperties = null;
	}

	@AfterEach
	void destroyPool()
	{
		pool.destroy();
	}

	private static void loadStatements(String text)
	{
		// Uses the stream overload so tests need no file; getBytes uses the default charset, which
		// is enough for ASCII SQL.
		ConnectionManager.loadStatements(new ByteArrayInputStream(text.getBytes()));
	}

	private long count(String text) throws Exception
	{
		// Uses its own manager and commits, so it counts only committed rows and hands its pool
		// item back.
		ConnectionManager manager = new ConnectionManager(pool);
		PreparedStatement statement = manager.prepareStatement("SELECT COUNT(*) FROM note WHERE text = ?");
		statement.setString(1, text);
		ResultSet resultSet = statement.executeQuery();
		resultSet.next();
		long count = resultSet.getLong(1);
		manager.commit();
		return count;
	}

	@Test
	void statementSetsMergeNewValueWinsAndUnreadableFileKeepsSet(@TempDir Path dir) throws Exception
	{
		// Later loads merge into the set. b is overwritten by the file and c by the third load,
		// while a survives, giving a=A1, b=B2, c=C3 and size 3.
		loadStatements("a=A1\nb=B1");
		Path file = Files.writeString(dir.resolve("statements.properties"), "b=B2\nc=C2");
		ConnectionManager.loadStatements(file.toString());
		loadStatements("c=C3");
		// A missing file leaves the set as it is rather than clearing it.
		ConnectionManager.loadStatements(dir.resolve("missing.properties").toString());
		assertEquals("A1", ConnectionManager.getSqlString("a"));
		assertEquals("B2", ConnectionManager.getSqlString("b"));
		assertEquals("C3", ConnectionManager.getSqlString("c"));
		assertEquals(3, ConnectionManager.statementsProperties.size());

		// Loading from the pool leaves an already loaded set unchanged.
		ConnectionManager.loadStatements(pool);
		assertEquals(3, ConnectionManager.statementsProperties.size());
		// With the set reset to null, both pool overloads leave an empty, non-null set.
		ConnectionManager.statementsProperties = null;
		ConnectionManager.loadStatements(pool);
		assertTrue(ConnectionManager.statementsProperties.isEmpty());
		ConnectionManager.statementsProperties = null;
		ConnectionManager.loadPreparedStatements(pool);
		assertTrue(ConnectionManager.statementsProperties.isEmpty());
	}

	@Test
	void reloadStatementsReadsEditedFileAgain(@TempDir Path dir) throws Exception
	{
		Path file = Files.writeString(dir.resolve("statements.properties"), "select=SELECT 1");
		ConnectionManager.loadStatements(file.toString());
		Files.writeString(file, "select=SELECT 2");
		// reloadStatements picks up the edit made after the first load by path.
		new ConnectionManager(pool).reloadStatements();
		assertEquals("SELECT 2", ConnectionManager.getSqlString("select"));
	}

	@Test
	void commitKeepsWorkAndRollbackUndoesIt() throws Exception
	{
		ConnectionManager keep = new ConnectionManager("keep work", pool);
		// The first request takes a pool item and turns autocommit off, so the work lasts until
		// commit or rollback.
		assertFalse(keep.getConnection().getAutoCommit());
		assertEquals(1, pool.getInUseCount());
		PreparedStatement insert = keep.prepareStatement("INSERT INTO note (text) VALUES ('kept')");
		insert.executeUpdate();
		// commit closes the manager's statements and gives its pool item back, as the next two
		// assertions check.
		keep.commit();
		assertTrue(insert.isClosed());
		assertEquals(0, pool.getInUseCount());
		// The next unit of work on the same manager takes a pool item again.
		keep.prepareStatement("SELECT 1").executeQuery();
		assertEquals(1, pool.getInUseCount());
		keep.commit();

		ConnectionManager undo = new ConnectionManager("undo work", pool);
		undo.prepareStatement("INSERT INTO note (text) VALUES ('undone')").executeUpdate();
		// rollback also gives the item back, and the counts below show that only the committed row
		// survived.
		undo.rollback();
		assertEquals(0, pool.getInUseCount());
		assertEquals(1, count("kept"));
		assertEquals(0, count("undone"));
	}

	@Test
	void loadStatementNeedsLoadedSet() throws Exception
	{
		ConnectionManager manager = new ConnectionManager(pool);
		// Without a loaded set, loadStatement throws rather than returning null, and the exact
		// message is checked.
		Exception notLoaded = assertThrows(Exception.class, () -> manager.loadStatement("select"));
		assertEquals("Prepared statements not loaded!", notLoaded.getMessage());

		loadStatements("select=SELECT 7");
		ResultSet loaded = manager.loadStatement("select").executeQuery();
		loaded.next();
		assertEquals(7, loaded.getInt(1));
		ResultSet prepared = manager.prepareStatement("SELECT 8").executeQuery();
		prepared.next();
		assertEquals(8, prepared.getInt(1));
		manager.commit();
	}

	@Test
	void generatedKeysFromLoadedAndPreparedStatements() throws Exception
	{
		loadStatements("insertNote=INSERT INTO note (text) VALUES (?)");
		ConnectionManager manager = new ConnectionManager(pool);
		// An unknown key with the generated-keys overload returns null instead of throwing.
		assertNull(manager.loadStatement("unknown", Statement.RETURN_GENERATED_KEYS));
		PreparedStatement loaded = manager.loadStatement("insertNote", Statement.RETURN_GENERATED_KEYS);
		loaded.setString(1, "loaded key");
		loaded.executeUpdate();
		ResultSet firstKey = loaded.getGeneratedKeys();
		assertTrue(firstKey.next());
		PreparedStatement prepared = manager.prepareStatement("INSERT INTO note (text) VALUES ('prepared key')", Statement.RETURN_GENERATED_KEYS);
		prepared.executeUpdate();
		ResultSet secondKey = prepared.getGeneratedKeys();
		assertTrue(secondKey.next());
		// Both inserts go into one auto-increment table, so the later key is larger.
		assertTrue(secondKey.getLong(1) > firstKey.getLong(1));
		manager.commit();
	}

	@Test
	void perUserStatementsRunInUsersDatabase() throws Exception
	{
		loadStatements("insertNote=INSERT INTO note (text) VALUES (?)");
		ConnectionManager manager = new ConnectionManager(pool);
		// The trailing 42 selects user 42's database, so the unqualified note resolves to
		// `42`.note.
		PreparedStatement insert = manager.loadStatement("insertNote", Statement.RETURN_GENERATED_KEYS, 42);
		insert.setString(1, "user note");
		insert.executeUpdate();
		assertTrue(insert.getGeneratedKeys().next());
		ResultSet database = manager.prepareStatement("SELECT DATABASE(), (SELECT COUNT(*) FROM `42`.note WHERE text = 'user note')", Statement.NO_GENERATED_KEYS, 42).executeQuery();
		database.next();
		// DATABASE() reports the catalog the per-user statement switched to.
		assertEquals("42", database.getString(1));
		assertTrue(database.getLong(2) > 0);
		manager.rollback();
	}

	@Test
	void storedProcedureCallsAndUnknownKey() throws Exception
	{
		loadStatements("addNote={call add_note(?)}");
		ConnectionManager manager = new ConnectionManager(pool);
		CallableStatement loaded = manager.loadCall("addNote");
		loaded.setString(1, "loaded call");
		loaded.execute();
		CallableStatement prepared = manager.prepareCall("{call add_note(?)}");
		prepared.setString(1, "prepared call");
		prepared.execute();
		// loadCall throws on an unknown key and names the key in its message.
		Exception unknown = assertThrows(Exception.class, () -> manager.loadCall("NOPE"));
		assertEquals("Could not find SQL statement: NOPE", unknown.getMessage());
		manager.commit();
		assertEquals(1, count("loaded call"));
		assertEquals(1, count("prepared call"));
	}

	@Test
	void perUserStoredProcedureCalls() throws Exception
	{
		loadStatements("userDb={call user_db(?)}");
		ConnectionManager manager = new ConnectionManager(pool);
		// user_db exists only in `42` and returns DATABASE() through its OUT parameter, so "42"
		// shows the call ran in user 42's database.
		CallableStatement loaded = manager.loadCallableStatement("userDb", 42);
		loaded.registerOutParameter(1, Types.VARCHAR);
		loaded.execute();
		assertEquals("42", loaded.getString(1));
		CallableStatement prepared = manager.prepareCall("{call user_db(?)}", 42);
		prepared.registerOutParameter(1, Types.VARCHAR);
		prepared.execute();
		assertEquals("42", prepared.getString(1));
		manager.commit();
	}

	@Test
	void setCatalogSwitchesDatabase() throws Exception
	{
		ConnectionManager manager = new ConnectionManager(pool);
		// The connection is taken first so that setCatalog acts on the connection the next
		// statement runs on.
		manager.getConnection();
		manager.setCatalog("42");
		ResultSet database = manager.prepareStatement("SELECT DATABASE()").executeQuery();
		database.next();
		assertEquals("42", database.getString(1));
		manager.commit();
	}

	@Test
	void getConnectionPoolGivesManagersPool() throws Exception
	{
		assertSame(pool, new ConnectionManager(pool).getConnectionPool());
		// A manager built with no arguments has no pool.
		assertNull(new ConnectionManager().getConnectionPool());
	}
}
