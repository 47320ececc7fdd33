/*
 * Runs the server side of the file service and confines every path a request names to the app's
 * external files directory. onCreate records that directory as the base path and creates the
 * binder that routes each transaction to one of the public handlers here. Each handler reads its
 * arguments from the request Parcel in the client's order and resolves paths through GetFile.
 * Errors reach the client as an IllegalStateException carrying the message, except in FileExists,
 * which answers 0. Listed paths are made relative to the base path, so they can be sent back as
 * arguments.
 */
package com.welmedex.fileservice.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FileService extends Service
{
	private final static String TAG = "FileService";
	private String _basePath;
	private IBinder _binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		File path = getExternalFilesDir(null);
		_basePath = path.getPath();
		_binder = new FileServiceBinder(this);
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return _binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	private String GetFullPath(Parcel data) throws IOException
	{
		return GetFile(data).getPath();
	}

	/**
	 * Each call consumes the next string from the Parcel. The path is appended to the base path as
	 * is, so it needs a leading separator. Both paths are then made canonical, and the target must
	 * equal the base or sit under the base plus a separator. With base /x/files, the path /a.txt
	 * passes, while /../y resolves to /x/y and is refused. The path a.txt gives /x/filesa.txt,
	 * which the separator check also refuses.
	 */
	private File GetFile(Parcel data) throws IOException
	{
		String path = data.readString();
		File file = new File(_basePath + path);
		String base = new File(_basePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(basePrefix))
			throw new IOException("Path outside of base directory: " + path);
		return file;
	}

	/**
	 * The no-exception header must come before the descriptor, because the client calls
	 * readException and then reads the descriptor. PARCELABLE_WRITE_RETURN_VALUE closes this
	 * process's copy once it is written. Both opening and creating hand out a read-write
	 * descriptor.
	 */
	private void WriteDescriptor(File file, Parcel reply) throws FileNotFoundException
	{
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
		reply.writeNoException();
		fd.writeToParcel(reply, ParcelFileDescriptor.PARCELABLE_WRITE_RETURN_VALUE);
	}

	/**
	 * Answers with a bare int and no exception header; a path that escapes the base directory also
	 * answers 0.
	 */
	public void FileExists(Parcel data, Parcel reply)
	{
		try
		{
			File file = GetFile(data);
			reply.writeInt(file.exists() ? 1 : 0);
		}
		catch (IOException e)
		{
			reply.writeInt(0);
		}
	}

	public void FileOpen(Parcel data, Parcel reply)
	{
		try
		{
			File file = GetFile(data);
			WriteDescriptor(file, reply);
		}
		catch (IOException e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}
	public void FileCreate(Parcel data, Parcel reply)
	{
		try
		{
			File file = GetFile(data);
			if (file.isDirectory())
			{
				throw new IOException("Path is directory!");
			}
			else
			{
				// createNewFile leaves an existing file as it is, so this opens that file without
				// emptying it.
				file.createNewFile();
				WriteDescriptor(file, reply);
			}
		}
		catch (IOException e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}
	public void FileDelete(Parcel data, Parcel reply)
	{
		try
		{
			File file = GetFile(data);
			if (!file.exists())
			{ //Not exist == deleted!
				reply.writeNoException();
				return;
			}
			if (file.isDirectory())
			{
				 try
				 {
					// Deletes children first, because File.delete refuses a directory that still
					// has entries.
					deleteDirectoryRecursion(file);
					reply.writeNoException();
				 }
				 catch (IOException e)
				 {
					reply.writeException(new IllegalStateException(e.getMessage()));
				 }
			}
			else
			{
				if (!file.delete())
					throw new IOException("Failed to delete " + file);
				reply.writeNoException();
			}
		}
		catch (Exception e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}

	/**
	 * Walks the whole tree depth first and appends matching files as paths relative to the base.
	 * For example, /x/files/a/b.txt becomes /a/b.txt. A directory that cannot be listed is
	 * skipped.
	 */
	private void GetFiles(File directory, FileFilter filter, ArrayList<String> files)
	{
		File[] files_array = directory.listFiles();
		if (files_array == null)
			return;
		for (File file : files_array)
		{
			if (file.isDirectory() == false)
			{
				// The filter picks the files listed; every subdirectory is entered.
				if (filter == null || filter.accept(file))
					files.add(file.toString().substring(_basePath.length()));
			}
			else
			{
				GetFiles(file, filter, files);
			}
		}
	}

	public void ListFiles(Parcel data, Parcel reply)
	{
		try
		{
			File directory = GetFile(data);
			ArrayList<String> files = new ArrayList<>();
			if (!directory.isDirectory())
				throw new Exception(directory.getPath() + " is not directory");
			// Read after GetFile has consumed the path, matching the client's order of path,
			// recursive flag, filter.
			boolean recursive = data.readInt() != 0;
			final String filter = data.readString();
			FileFilter fileFilter = null;
			if (filter != null)
			{
				// Files match when their name ends with the filter, so .txt picks a.txt but not
				// a.txt.bak.
				fileFilter = file -> file.getName().endsWith(filter);
			}
			if (recursive)
			{
				GetFiles(directory, fileFilter, files);
			}
			else
			{
				// listFiles with a null filter returns every entry. If the directory cannot be
				// listed, it returns null, and the loop's exception is reported through the catch
				// below.
				for (File f : directory.listFiles(fileFilter))
				{
					if (f.isFile())
					{
						files.add(f.toString().substring(_basePath.length()));
					}
				}
			}
			reply.writeNoException();
			reply.writeStringList(files);
		}
		catch (Exception e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}

	private void GetFolders(File directory, FileFilter filter, ArrayList<String> folders)
	{
		File[] files = directory.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
			{
				// The filter decides which folders are listed, but every subfolder is entered, so
				// a match under a non-matching parent is still found.
				if (filter == null || filter.accept(file))
					folders.add(file.toString().substring(_basePath.length()));
				GetFolders(file, filter, folders);
			}
		}
	}

	public void ListDirectories(Parcel data, Parcel reply)
	{
		try
		{
			File directory = GetFile(data);
			ArrayList<String> folders = new ArrayList<>();
			if (!directory.isDirectory())
			{
				throw new Exception(directory.getPath() + " is not directory");
			}
			boolean recursive = data.readInt() != 0;
			final String filter = data.readString();
			FileFilter fileFilter = null;
			if (filter != null)
			{
				// Folders match when the name contains the filter anywhere, unlike the suffix test
				// used for files.
				fileFilter = file -> file.getName().contains(filter);
			}
			if (recursive)
			{
				GetFolders(directory, fileFilter, folders);
			}
			else
			{
				for (File f : directory.listFiles(fileFilter))
				{
					if (f.isDirectory())
					{
						folders.add(f.toString().substring(_basePath.length()));
					}
				}
			}
			reply.writeNoException();
			reply.writeStringList(folders);
		}
		catch (Exception e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}

	private void deleteDirectoryRecursion(File fileOrDirectory) throws IOException //throw exception on failure
	{
		if (fileOrDirectory.isDirectory())
		{
			File[] children = fileOrDirectory.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					deleteDirectoryRecursion(child);
				}
			}
		}
		if (!fileOrDirectory.delete())
			throw new IOException("Failed to delete " + fileOrDirectory);
	}

	public void DirectoryCreate(Parcel data, Parcel reply)
	{
		try
		{
			File directory = GetFile(data);
			if (!directory.exists())
			{
				// mkdir creates only the last path element, so the parent directory must already
				// exist.
				if (!directory.mkdir())
					throw new IOException("Failed to create " + directory);
				reply.writeNoException();
				reply.writeInt(1);
				return;
			}
			if (directory.isFile())
			{
				reply.writeException(new IllegalStateException("File exists at path!"));
			}
		}
		catch (Exception e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}

	public void MoveFile(Parcel data, Parcel reply)
	{
		try
		{
			// Source and destination are read in that order. A move onto an existing path is
			// rejected, and a false result from renameTo becomes an exception for the client.
			File source = GetFile(data);
			if (!source.exists())
			{
				reply.writeException(new IllegalStateException("Source does not exist!"));
				return;
			}
			File dest = GetFile(data);
			if (dest.exists())
			{
				reply.writeException(new IllegalStateException("Destination already exists!"));
				return;
			}
			if (!source.renameTo(dest))
			{
				reply.writeException(new IllegalStateException("Rename failed from " + source.toString() + " to " + dest.toString()));
				return;
			}
			reply.writeNoException();
		}
		catch (Exception e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}

	public void LastModified(Parcel data, Parcel reply)
	{
		try
		{
			File source = GetFile(data);
			if (!source.exists())
			{
				reply.writeException(new IllegalStateException(source + " does not exist!"));
				return;
			}
			long result = source.lastModified();
			reply.writeNoException();
			// Written as a long after the header, which the client reads with readLong.
			reply.writeLong(result);
		}
		catch (Exception e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
	}
}
