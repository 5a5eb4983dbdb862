/*
 * Reads pool settings from a properties file, builds a pool and loads a static set of named SQL
 * strings, then stores every argument through one manager and commits. A second manager on the
 * same pool counts the rows before the pool is destroyed. Statements are fetched by key, so
 * statements.properties must hold createNoteTable, insertNote and countNotes.
 */
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import com.calderen.dbcp.ConnectionManager;
import com.calderen.dbcp.ConnectionPool;

/**
 * Stores each command-line argument as a note, printing its generated key, then prints how many
 * notes are stored. Run from the project folder, with MariaDB started by db/start-mariadb.sh.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Properties poolProperties = new Properties();
		try (FileInputStream poolFile = new FileInputStream("example/pool.properties"))
		{
			poolProperties.load(poolFile);
		}
		ConnectionPool connectionPool = new ConnectionPool(poolProperties);
		// Loaded once for all managers, before any of them asks for a statement by key, because
		// loadStatement throws while no set is loaded.
		ConnectionManager.loadStatements("example/statements.properties");

		ConnectionManager connectionManager = new ConnectionManager("Example: store notes", connectionPool);
		connectionManager.loadStatement("createNoteTable").execute();
		for (String text : args)
		{
			// RETURN_GENERATED_KEYS lets getGeneratedKeys return the new row's key; with no
			// arguments the loop is skipped and the count still runs.
			PreparedStatement insertNote = connectionManager.loadStatement("insertNote", Statement.RETURN_GENERATED_KEYS);
			insertNote.setString(1, text);
			insertNote.executeUpdate();
			ResultSet generatedKeys = insertNote.getGeneratedKeys();
			generatedKeys.next();
			System.out.println("Stored '" + text + "' with key " + generatedKeys.getLong(1));
		}
		// Committing before the count makes the inserts visible to the second manager's
		// connection.
		connectionManager.commit();

		ConnectionManager countManager = new ConnectionManager("Example: count notes", connectionPool);
		ResultSet count = countManager.loadStatement("countNotes").executeQuery();
		count.next();
		System.out.println("Notes stored: " + count.getLong(1));
		countManager.commit();

		// destroy closes the pool's connections, so it runs last.
		connectionPool.destroy();
	}
}
