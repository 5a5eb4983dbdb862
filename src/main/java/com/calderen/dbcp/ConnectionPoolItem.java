/*
 * Wraps one JDBC connection with the bookkeeping a pool needs: a status code, creation and lock
 * times, a name and the text of the statement it is serving. The pool code sets and reads these
 * through the accessors. free() returns the item to AVAILABLE, and toString reports status,
 * creation time and lock time.
 */
package com.calderen.dbcp;

import java.sql.Connection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionPoolItem
{
	private static final Logger logger;
	/**
	 * These codes are indexes into statuses, which toString uses to print them.
	 */
	private static final int AVAILABLE 	= 0;
	private static final int IN_USE 	= 1;
	private static final int LOCKED 	= 2;	
	
	private static final String[] statuses = {
		"AVAILABLE",
		"IN_USE",
		"LOCKED" 		
	};
	
	private int id;
	private int statusId;
	/**
	 * 0 on a new item, -1 after free, otherwise whatever setMillisLocked stores.
	 */
	private long millisLocked;
	private long millisCreated;
	/**
	 * Taken from connection.toString() at construction, so the connection passed in must not be
	 * null. setConnection does not update it.
	 */
	private String name;
	/**
	 * The message ConnectionManager.connect passes in, usually SQL text or a statement key.
	 */
	private String statement;
	private Connection connection;
	
	static 
	{
		logger = LogManager.getLogger();
    }
	
	public ConnectionPoolItem(Connection connection)
	{
		logger.debug("(" + connection + ")" );
		this.connection = connection;
		name = connection.toString();
		statusId = AVAILABLE;
		millisLocked = 0;
		millisCreated = new Date().getTime();
	}
	
	/**
	 * The one-argument constructor leaves id at 0.
	 */
	public ConnectionPoolItem(int id, Connection connection)
	{
		logger.debug("(" + id + ", " + connection + ")" );
		this.id = id;
		this.connection = connection;
		name = connection.toString();
		statusId = AVAILABLE;
		millisLocked = 0;
		millisCreated = new Date().getTime();
	}
	
	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}
	
	public Connection getConnection()
	{
		return connection;
	}
	
	public void setStatusId(int statusId)
	{
		this.statusId = statusId;
	}
	
	public int getStatusId()
	{
		return statusId;
	}
	
	public void free()
	{
		logger.debug("free()");
		
		statusId = AVAILABLE;

		// -1 marks a freed item, unlike 0 on an item that has never been locked.
		millisLocked = -1;
	}
	
	public void setMillisLocked(long lockMillis)
	{
		millisLocked = lockMillis;
	}
	
	public long getMillisLocked()
	{
		return millisLocked;
	}
	
	
	public void setMillisCreated(long timeMillis)
	{
		millisCreated = timeMillis;
	}
	
	public long getMillisCreated()
	{
		return millisCreated;
	}
	
	/**
	 * Makes the age count from now instead of from construction.
	 */
	public void resetAge()
	{
		millisCreated = new Date().getTime();
	}
	
    public String getName()
    {
    	return name;
    }
	
    public void setId(int connectionId)
    {
    	id = connectionId;
    }
    
    public int getId()
    {
    	return id;
    }
    
    public void setStatement(String statement)
    {
    	this.statement = statement;
    }
    
    public String getStatement()
    {
    	return statement;
    }
    
   @Override
   public String toString()
   {
   	   StringBuilder sb = new StringBuilder();
   	   
   	   sb.append(this.getClass().getSimpleName());
       // statusId indexes statuses directly, so it must stay between 0 and 2 for this to print.
       sb.append("; Status = ").append(statuses[getStatusId()]);	
       sb.append(", created = ").append(new Date(getMillisCreated()));
       sb.append(", locked = ").append(getMillisLocked());
	   
       return sb.toString();
   }
	
}
