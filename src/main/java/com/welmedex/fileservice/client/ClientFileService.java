/*
 * Sends file-system requests over a Binder to a service process and turns each reply into a Java
 * value. Every public method obtains a request and a reply Parcel, writes its arguments in the
 * order the server reads them, and calls transact with a ServiceCommands code. It then reads the
 * reply, and both Parcels are recycled in finally whatever happens. Errors, including exceptions
 * the server wrote into the reply in place of a result, are printed and passed to the listener as
 * a stack-trace string.
 */
package com.welmedex.fileservice.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.welmedex.fileservice.common.ServiceCommands;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Binder client for the file service. Each call writes its arguments in the same order the server
 * reads them. The transaction codes come from ServiceCommands. Failures go to the listener, and the
 * method then returns false, null or 0.
 */
public class ClientFileService
{
	/**
	 * Every transaction goes through this binder; it is set once in the constructor and never
	 * replaced.
	 */
	private IBinder _binder;

	public ClientFileService(IBinder binder)
	{
		_binder = binder;
	}
	/**
	 * Renders the full stack trace to text, so the listener gets the same detail that
	 * printStackTrace writes to the log.
	 */
	private String GetExceptionStack(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	//Check file or directory  exists at location
	public boolean Exists(String path, IHandleException listener)
	{
		// The server answers this code with a bare int and no exception header, so the reply is
		// read without readException. A failure also yields false, the same answer as a missing
		// path.
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		boolean retValue = false;
		try
		{
			data.writeString(path);
			// transact returns false when the remote onTransact does not know the code; this is
			// turned into an exception so it reaches the listener like any other error.
			if (!_binder.transact(ServiceCommands.EXISTS, data, reply, 0))
				throw new Exception("Command unknown 1");
			retValue = reply.readInt() != 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
			return false;
		}
		finally
		{
			data.recycle();
			reply.recycle();
        }
        return retValue;
	}
	public ParcelFileDescriptor CreateFile(String path, IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		ParcelFileDescriptor retValue = null;
		try
		{
			data.writeString(path);
			if (!_binder.transact(ServiceCommands.FILE_CREATE, data, reply, 0))
				throw new Exception("Command unknown 3");
			// readException rethrows an exception the server wrote in place of a result, such as a
			// path outside its base directory. On success the reply holds a ParcelFileDescriptor
			// after that header, which is why the header must be consumed first.
			reply.readException();
			retValue = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
		return retValue;
		
	}
	public ParcelFileDescriptor OpenFile(String path, IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		ParcelFileDescriptor retValue = null;
		try
		{
			data.writeString(path);
			if (!_binder.transact(ServiceCommands.FILE_OPEN, data, reply, 0))
				throw new Exception("Command unknown 2");
			reply.readException();
			retValue = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
		return retValue;
	}
	public void Delete(String path, IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			data.writeString(path);
			if (!_binder.transact(ServiceCommands.DELETE, data, reply, 0))
				throw new Exception("Command unknown 4");
			reply.readException();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}
	public void CreateDirectory(String path,IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			data.writeString(path);
			if (!_binder.transact(ServiceCommands.DIRECTORY_CREATE, data, reply, 0))
				throw new Exception("Command unknown 5");
			reply.readException();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}
	/**
	 * The argument order path, recursive flag, filter must match what the server's ListFiles
	 * reads. A null filter lists every file, and the filter is matched as a suffix of the file
	 * name.
	 */
	public String[] ListFiles(final String path, final String filter, final boolean recursive, IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			data.writeString(path);
			data.writeInt(recursive?1:0);
			data.writeString(filter);
			if (!_binder.transact(ServiceCommands.LIST_FILES, data, reply, 0))
				throw new Exception("Command unknown 6");
			reply.readException();
			ArrayList<String> files = new ArrayList<>();
			reply.readStringList(files);
			String[] list = new String[files.size()];
			// Returning here still runs the finally block, so the Parcels are recycled only after
			// the list has been copied out.
			return files.toArray(list);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
		return null;
	}
	/**
	 * Uses the same wire order as ListFiles, but the server matches the filter as a substring of
	 * the folder name rather than as a suffix.
	 */
	public String[] ListDirectories(final String path, final String filter, final boolean recursive, IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			data.writeString(path);
			data.writeInt(recursive?1:0);
			data.writeString(filter);
			if (!_binder.transact(ServiceCommands.LIST_DIRECTORIES, data, reply, 0))
				throw new Exception("Command unknown 7");
			reply.readException();
			ArrayList<String> directories = new ArrayList<>(); 
			reply.readStringList(directories);
			String[] list = new String[directories.size()];
			return directories.toArray(list);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
		return null;
	}
	public void MoveFile(String source, String destination,IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			// Source is written before destination, the order in which the server reads them.
			data.writeString(source);
			data.writeString(destination);
			if (!_binder.transact(ServiceCommands.MOVE_FILE, data, reply, 0))
				throw new Exception("Command unknown 8");
			reply.readException();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}
	public long GetLastModified(String path, IHandleException listener)
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			data.writeString(path);
			if (!_binder.transact(ServiceCommands.LAST_MODIFIED, data, reply, 0))
				throw new Exception("Command unknown 9");
			reply.readException();
			return reply.readLong();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.Exeption(GetExceptionStack(e));
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
		// Reached only on failure, after the listener has been told.
		return 0;
	}
	/**
	 * Sends an empty request that the server answers with just a no-exception header. Errors are
	 * only printed, since this method takes no listener.
	 */
	public void WarmUp()
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try
		{
			if (!_binder.transact(ServiceCommands.WARM_UP, data, reply, 0))
				throw new Exception("Command unknown 255");
			reply.readException();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}
}
