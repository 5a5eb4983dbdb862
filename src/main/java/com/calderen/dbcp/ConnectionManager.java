/*
 * Hands out one pooled JDBC connection per unit of work and prepares statements on it. SQL text
 * comes from a static Properties object that all instances share; it is filled from files or
 * streams and looked up by key through loadStatement and loadCall. The first prepare call takes an
 * item from the pool and turns auto-commit off. Each pool item and statement taken is recorded in
 * closeableList. Pool items are freed only through commit() or rollback(), which also close the
 * recorded statements and drop the connection.
 */
package com.calderen.dbcp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionManager
{	
	private static final String className = ConnectionManager.class.getSimpleName();
	private static final Logger logger = LogManager.getLogger();
	
	/**
	 * Read only by getDatabaseName, which returns "-1" until an id is set.
	 */
	private int databaseId = -1;
	private ConnectionPool connectionPool = null;
	private Connection connection = null;
	/**
	 * The pool item most recently taken by connect; it is also recorded in closeableList so it
	 * gets freed.
	 */
	private ConnectionPoolItem connectionPoolItem = null;
	/**
	 * Maps statement keys to SQL text. It is shared by every instance and stays null until one of
	 * the static load methods runs.
	 */
	public static Properties	statementsProperties = null;
	/**
	 * Names of the files loadStatements(String) has read, each once, in the order first read;
	 * reloadStatements() reads them again.
	 */
	private static List<String> statementsFileNames = new ArrayList<String>();
	/**
	 * Pool items and statements taken since the last commit or rollback, in the order taken;
	 * closeCloseables empties it.
	 */
	private List<Object> closeableList = new ArrayList<Object>();
	/**
	 * Default text passed to connect and stored on the pool item; loadStatement overwrites it with
	 * the statement key.
	 */
	private String logMessage = "";
    /**
     * Stays -1 unless the instance is built from a pool; here it is used only in the missing-pool
     * warning.
     */
    private int poolId = -1;
    private String managerClassName = null;
	
	public ConnectionManager()
	{ }
	
	public ConnectionManager(String managerClassName)
	{ 
		logger.debug("('" + managerClassName + "')" );
		this.managerClassName = managerClassName;
	}
	
	public ConnectionManager(int databaseId)
	{
		logger.debug("(" + databaseId + ")" );
		this.databaseId = databaseId;
	}
	
	public ConnectionManager(int databaseId, String message)
	{
		logger.debug("(" + databaseId + ", " + message + ")" );
		this.databaseId = databaseId;
		this.logMessage = message;
	}
	
	public ConnectionManager(String managerClassName, String message)
	{
		logger.debug("(" + managerClassName + ", " + message + ")" );
		this.managerClassName = managerClassName;
		this.logMessage = message;
	}
	
	public ConnectionManager(String managerClassName, String message, int poolId)
	{
		logger.debug("(" + managerClassName + ", " + message + ", " + poolId + ")" );
		this.managerClassName = managerClassName;
		this.logMessage = message;
        this.poolId = poolId;
	}
	
	/**
	 * connectionPool must not be null, because getId is called on it right away.
	 */
	public ConnectionManager(ConnectionPool connectionPool)
	{
		logger.debug("(" + connectionPool + ")" );
		this.connectionPool = connectionPool;
		poolId = this.connectionPool.getId();
	}
	
	public ConnectionManager(String message, ConnectionPool connectionPool)
	{
		logger.debug("(" + message + ", connectionPool)" );
		this.logMessage = message;
		this.connectionPool = connectionPool;
		poolId = this.connectionPool.getId();
	}
	
	public Connection getConnection() throws SQLException 
	{
		return getConnection(logMessage);
	}
	
	/**
	 * Replaces this.connection on each call, even when one is already held. The earlier pool item
	 * stays in closeableList and is freed at the next commit or rollback.
	 */
	public Connection getConnection(String logMessage) throws SQLException
	{
		logger.debug("getConnection(" + logMessage + ")" );
		// The connection obtained here is kept on the instance until commit or rollback, so later
		// prepare calls reuse it instead of taking another pool item.
		this.connection = connect(logMessage);
		logger.debug("this.connection = " + this.connection);

		return this.connection;
	}
	
   	/**
   	 * Takes a pool item, tags it with the message and records it for freeing. Returns its
   	 * connection with auto-commit off. Returns null when the item has no connection.
   	 */
   	public Connection connect(String logMessage) throws SQLException
   	{
		logger.debug("connect(" + logMessage + ")" );
		if (connectionPool != null)
		{
		    // Getting an "available" connection instance
			connectionPoolItem = connectionPool.getConnectionPoolItem();
		    if (connectionPoolItem != null)
		    {
		    	connectionPoolItem.setStatement(logMessage);
		    	addCloseable(connectionPoolItem);
		    	connection = connectionPoolItem.getConnection();

		    	if(connection != null)
		    	{
		    		try
		    		{
		    			// Auto-commit is turned off so every statement on this connection belongs
		    			// to one transaction, which commit() or rollback() ends.
		    			connection.setAutoCommit(false);
		    		}
		    		catch (Exception e)
		    		{
		    			logger.debug("Exception in AutoCommit", e);
		    			StringWriter stringWriter = new StringWriter();
					    PrintWriter printWriter = new PrintWriter( stringWriter );
					    e.printStackTrace( printWriter );
					    logger.error(stringWriter.toString());
		    			// If auto-commit cannot be changed, the pool's recycled connection becomes
		    			// this manager's connection.
		    			connection = connectionPool.recycleConnection(connectionPoolItem);
		    		}
		    		
		    		return connection;
		    	}

		    }
		}
		else
			logger.warn("No Connection Pool defined for '" + poolId + "'");

		// Reached when there is no pool or no free item; the field is returned as it stands, which
		// is null unless an earlier connect set it.
		return connection;
	}
	
	public ConnectionPool getConnectionPool() throws SQLException, Exception
	{
		return connectionPool;
	}
	
	public void setDatabaseId(int dbId)
	{
		databaseId = dbId;
	}
	
	public String getDatabaseName()
	{
		return String.valueOf(databaseId);
	}


	/**
	 * Works on the current connection, so call it after getConnection or a prepare call. An
	 * SQLException is logged, not thrown.
	 */
	public void setCatalog(String dbCatalog)
	{
		logger.debug("setCatalog(" + dbCatalog + ")" );
		try
		{
			connection.setCatalog(dbCatalog);
		}
		catch(SQLException e)
		{
			logger.error(e);
		}
	}
	
	/**
	 * Reads each recorded file again into the same shared Properties. Keys from the files are
	 * overwritten, while keys that came only from streams stay.
	 */
	public Map reloadStatements()
	{
		logger.debug("reloadStatements()");
		for (String sqlStmtFileName : statementsFileNames)
		{
			loadStatements(sqlStmtFileName);
		}
		return statementsProperties;
	}
	
    /**
     * Only makes sure the shared Properties exists; the pool is used just in the log line.
     */
    public static void loadStatements(ConnectionPool pool)
	{
        logger.debug("loadStatements(" + pool + ")");
		if(statementsProperties == null)
		{
			 statementsProperties = new Properties();
		}
	}
    
 public static void loadPreparedStatements(ConnectionPool pool)
    {
        logger.debug("loadPreparedStatements()");
        if(statementsProperties == null)
        {
             statementsProperties = new Properties();
        }
    }

 /**
  * Adds the file's keys to the shared Properties, replacing keys that already exist. Errors are
  * logged, not thrown.
  */
 public static void loadStatements(String sqlStmtFileName)
	{
	    logger.debug("loadStatements(fileName: " + sqlStmtFileName + ")");
		if(statementsProperties != null)
		{
			logger.debug(statementsProperties.size() + " statements already loaded!");
		}
		else
		{
			statementsProperties = new Properties();
		}
		
		try
		{
			// try-with-resources closes the file even when load fails.
			try (InputStream sqlStmtFileIs = new FileInputStream( sqlStmtFileName ))
			{
				statementsProperties.load( sqlStmtFileIs );
			}
			logger.debug("statementsProperties = " + statementsProperties.size());
			// The name is recorded only after a successful read, and only once, so
			// reloadStatements reads each file once.
			if (!statementsFileNames.contains(sqlStmtFileName))
			{
				statementsFileNames.add(sqlStmtFileName);
			}
		}
		catch (Exception e)
		{
			logger.error("loadStatements(fileName:" + sqlStmtFileName + ")", e);
		}
	}


	 /**
	  * Loads statements from a stream the caller still owns; the stream is not closed here and is
	  * not recorded for reloadStatements.
	  */
	 public static void loadStatements(InputStream stmtIs)
	 {
	    
	 	logger.debug("loadStatements(InputStream: " + stmtIs + ")");
		if(statementsProperties != null)
		{
			logger.debug(statementsProperties.size() + " statements already loaded!");
			
			Properties tempProperties;
			
			try
			{
				// The stream is read into a separate object first, so a failed read leaves the
				// loaded statements as they were. For example, existing a=1 merged with stream
				// a=2, b=3 gives a=2, b=3.
				tempProperties = new Properties();
				tempProperties.load(stmtIs);
				logger.debug("tempProperties.size() = " + tempProperties.size());
				StringWriter resultWriter = new StringWriter();
		        PrintWriter resultsPrintWriter = new PrintWriter(resultWriter);
		        tempProperties.list(resultsPrintWriter);
				logger.debug(resultWriter.getBuffer().toString());

				// Merge the new statements into the already loaded ones
				statementsProperties.putAll(tempProperties);
				logger.debug("statementsProperties.size() = " + statementsProperties.size());
				
				resultWriter = new StringWriter();
		        resultsPrintWriter = new PrintWriter(resultWriter);
		        statementsProperties.list(resultsPrintWriter);
				logger.debug(resultWriter.getBuffer().toString());
			}
			catch (Exception e)
			{
				logger.error("Error: loadStatements(inputStream: " + stmtIs + ")", e);
			}
		}
		else
		{
			statementsProperties = new Properties();
			
			try
			{
				statementsProperties.load(stmtIs);
				logger.debug("statementsProperties.size() = " + statementsProperties.size());
			}
			catch (Exception e)
			{
				logger.error("Error: loadStatements(inputStream: " + stmtIs + ")", e);
			}
		}
	}

	/**
	 * Returns null for an unknown key. Needs one of the load methods to have run first, because
	 * the shared Properties starts out null.
	 */
	public static String getSqlString(String sqlStmtName)
	{
	    return statementsProperties.getProperty(sqlStmtName);
	}

	/**
	 * Get prepared sql statement.
	 */
	public PreparedStatement loadStatement(String sqlStmtKey) throws SQLException, Exception
	{
	   
		 PreparedStatement preparedStatement = null;
		 logger.debug("loadStatement(" + sqlStmtKey + ")");
		 logMessage = sqlStmtKey;
		 
		 if(statementsProperties == null)
		 {
			 throw new Exception("Prepared statements not loaded!");
		 }
		 else
		 {
			String sqlStmt = statementsProperties.getProperty(sqlStmtKey);
			preparedStatement = prepareStatement(sqlStmt);
		 }
		 
		 return preparedStatement;
	}
	
	/**
	 * Get prepared sql statement to return the database generated keys
	 * (ie. "auto increment" values).
	 */
	public PreparedStatement loadStatement(String sqlStmtKey, int returnGeneratedKeys) throws SQLException
	{
		logger.debug("loadStatement(" + sqlStmtKey + ", returnGeneratedKeys: " + returnGeneratedKeys + ")");

		logMessage = sqlStmtKey;
		PreparedStatement preparedStatement = null;
		String sqlStmt = statementsProperties.getProperty(sqlStmtKey);
		if(sqlStmt != null)
		{
		    preparedStatement = prepareStatement(sqlStmt, returnGeneratedKeys);
		}
		return preparedStatement;
	}
	
	/**
	 * Get prepared sql statement to return the database generated keys
	 * (ie. "auto increment" values).
	 */
	public PreparedStatement loadStatement(String sqlStmtKey, int returnGeneratedKeys, int userId) throws SQLException
	{
		logger.debug("loadStatement(" + sqlStmtKey + ", returnGeneratedKeys: " + returnGeneratedKeys + ", userId: " + userId + ")");

		logMessage = sqlStmtKey;
		PreparedStatement preparedStatement = null;
		String sqlStmt = statementsProperties.getProperty(sqlStmtKey);
		if(sqlStmt != null)
		{
		    preparedStatement = prepareStatement(sqlStmt, returnGeneratedKeys, userId);
		}
		return preparedStatement;
	}
	
	/**
	 * Get prepared sql statement.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		logger.debug("prepareStatement('" + sql + "')");
		PreparedStatement preparedStatement = null;
		
		if (connection == null)
			getConnection(sql);

		if (connection != null)
		{
		    preparedStatement = connection.prepareStatement(sql);
		    if(preparedStatement != null)
		    	addCloseable(preparedStatement);
		}
		else
		{
			logger.error("No database connection for SQL: '" + sql + "'.");
		}

		return preparedStatement;
	}
	
	
   /**
    * Get prepared sql statement to return the database generated keys
    * (ie. "auto increment" values).
    */
	public PreparedStatement prepareStatement(String sql, int returnGeneratedKeys) throws SQLException
	{
		logger.debug("prepareStatement(" + sql + ", returnGeneratedKeys: " + returnGeneratedKeys + ")");
		PreparedStatement preparedStatement = null;
		// Connects with logMessage, which loadStatement has just set to the statement key.
		if (connection == null)
			getConnection();
        if(connection != null)
        {
            preparedStatement = connection.prepareStatement(sql,
                    returnGeneratedKeys);
            addCloseable(preparedStatement);
        }
        else
        {
            logger.warn("connection is null");
        }
		
		return preparedStatement;
	}
	
    /**
     * Get prepared sql statement to return the database generated keys
     * (ie. "auto increment" values).
     */
	public PreparedStatement prepareStatement(String sql, int returnGeneratedKeys, int userId) throws SQLException
	{
	    logger.debug("prepareStatement(" + sql + ", returnGeneratedKeys: " + returnGeneratedKeys + ", userId: " + userId + ")");

		PreparedStatement preparedStatement = null;
		if (connection == null)
			getConnection();
        if(connection != null)
        {
            // The catalog is the decimal text of userId, so 42 becomes "42". It stays set on this
            // connection for later statements until commit or rollback drops the connection.
            connection.setCatalog(String.valueOf(userId));
            
            preparedStatement = connection.prepareStatement(sql,
                    returnGeneratedKeys);
            
            if(preparedStatement != null)
            	addCloseable(preparedStatement);
        }
        else
        {
            logger.warn("connection is null");
        }
		
		return preparedStatement;
	}
	
	
	/**
	 * Get callable sql statement.
	 */
	public CallableStatement loadCall(String sqlStmtKey) throws Exception
	{
		logger.debug("loadCall(" + sqlStmtKey + ")");
		
		CallableStatement callStatement = null;
		
		if(statementsProperties != null)
		{
			String sqlStmt = statementsProperties.getProperty(sqlStmtKey);
			
			if(sqlStmt != null)
			{
			    callStatement = prepareCall(sqlStmt);
			}
			else
			{
			    String statusMsg = "Could not find SQL statement: " + sqlStmtKey;
			    logger.error(statusMsg);
			    throw new Exception(statusMsg);
			}
		}
		
		return callStatement;
	}
	
	
   /**
    * Get callable sql statement, using the user id as catalog.
    */
	public CallableStatement loadCallableStatement(String sqlStmtKey, int userId) throws Exception
	{
		logger.debug("loadCallableStatement('" + sqlStmtKey + "', " + userId + ")");
		
		CallableStatement callStatement = null;
		
		if(statementsProperties != null)
		{
			String sqlStmt = statementsProperties.getProperty(sqlStmtKey);
			
			if(sqlStmt != null)
			{
			    callStatement = prepareCall(sqlStmt, userId);
			}
			else
			{
			    String statusMsg = "Could not find SQL statement: " + sqlStmtKey;
			    logger.error(statusMsg);
			    throw new Exception(statusMsg);
			}
		}
		
		
		return callStatement;
	}
	
   /**
    * Get callable sql statement.
    */
	public CallableStatement prepareCall(String sql) throws SQLException, Exception
	{
		logger.debug("prepareCall(" + sql + ")");


		if (connection == null)
		    getConnection();

		if (connection != null)
		{
			try
			{
				CallableStatement callableStatement = connection.prepareCall(sql);
                
                if(callableStatement != null)
                	addCloseable(callableStatement);
				
				return callableStatement;
			} 
			catch (SQLException e)
			{
			    e.printStackTrace();
			    logger.error("prepareCall(" + sql + "): ", e);
			}
		}
		else
		{
            logger.warn("connection is null");
            throw new Exception("No database connection for SQL: '" + sql + "'.");
		}
		
		return null;
	}
	
    /**
     * Get callable sql statement, using the user id as catalog.
     */
	public CallableStatement prepareCall(String sql, int userId) throws SQLException, Exception
	{
		logger.debug("prepareCall(" + sql + ", " + userId + ")");

		if (connection == null)
		    getConnection();

		if (connection != null)
		{
			try
			{
				connection.setCatalog(String.valueOf(userId));
				
				CallableStatement callableStatement = connection.prepareCall(sql);
                
				if(callableStatement != null)
                	addCloseable(callableStatement);
                
				return callableStatement;
			} 
			catch (SQLException e)
			{
			    e.printStackTrace();
			    logger.error("prepareCall(" + sql + "): ", e);
			}
		}
		else
		{
            logger.warn("connection is null");
            throw new Exception("No database connection for SQL: '" + sql + "'.");
		}
		
		return null;
	}
	
	/**
	 * Null values are skipped, so closeCloseables never sees null.
	 */
	private void addCloseable(Object closeable)
	{
		if (closeable != null)
		{
			closeableList.add(closeable);			
		}
	}

	/**
	 * If connection.rollback throws, closeCloseables is skipped and the recorded items stay as
	 * they are.
	 */
	public void rollback() throws SQLException, Exception
	{
		logger.debug("rollback()");
		
		if (connection != null)
		{
			connection.rollback();
		}
		else
		{
			logger.warn("rollback(): connection is null");
		}
		
		closeCloseables();
	}

	public void commit() throws SQLException
	{
		logger.debug("commit()");
		
		if (connection != null)
		{
			connection.commit();
		}
		else
		{
			logger.warn("commit(): connection is null");
		}
		
		closeCloseables();
	}

	/**
	 * Frees pool items and closes statements collected so far, then forgets them and the
	 * connection, so the next statement takes a new pool item.
	 */
	private void closeCloseables() throws SQLException
	{
		logger.debug("closeCloseables()");

		// Pool items and statements are handled in one pass; if one close throws, the loop stops
		// and the list is not cleared.
		for (Object closeable : closeableList)
		{
		    if (closeable instanceof ConnectionPoolItem)
			{
				logger.debug(closeable + ".free()");
				((ConnectionPoolItem) closeable).free();
			}
		    else if (closeable instanceof Statement)
			{
	    		logger.debug(closeable + ".close()");
	    		((Statement) closeable).close();    		    			
			}
		    else
		    {
		    	logger.warn("Unknown closeable db object: " + closeable.toString());
		    }
		}
		closeableList.clear();
		// Clearing the connection makes the next prepare call take a new pool item.
		connection = null;
	}

}
