/*
 * Transaction codes shared by client and server. Each value selects one handler in the server's
 * onTransact, so both sides must use the same number for the same operation.
 */
package com.welmedex.fileservice.common;

/**
 * Transaction codes that ClientFileService sends and FileServiceBinder routes.
 */
public class ServiceCommands
{
	public static final int EXISTS = 1;
	public static final int FILE_OPEN = 2;
	public static final int FILE_CREATE = 3;
	public static final int DELETE = 4;
	public static final int DIRECTORY_CREATE = 5;
	public static final int LIST_FILES = 6;
	public static final int LIST_DIRECTORIES = 7;
	public static final int MOVE_FILE = 8;
	public static final int LAST_MODIFIED = 9;
	public static final int WARM_UP = 0xFF;
}
