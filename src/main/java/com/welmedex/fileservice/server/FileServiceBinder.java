/*
 * Receives the file service's Binder transactions and hands each known code to the matching
 * FileService handler, which reads the request and writes the reply. Returning true tells the
 * caller that the code was handled. For an unknown code it logs and returns false, which makes the
 * client's transact return false and raise its Command unknown error.
 */
package com.welmedex.fileservice.server;

import android.os.Binder;
import android.os.Parcel;
import android.util.Log;

import com.welmedex.fileservice.common.ServiceCommands;

public class FileServiceBinder extends Binder
{
	private static final String TAG = "FileServiceBinder";
	private FileService _owner;

	public FileServiceBinder(FileService owner)
	{
		super();
		_owner = owner;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	{
		switch (code)
		{
			// Answers with only a no-exception header, which is all WarmUp reads back.
			case ServiceCommands.WARM_UP:
				reply.writeNoException();
				return true;
			case ServiceCommands.EXISTS:
				_owner.FileExists(data, reply);
				return true;
			case ServiceCommands.FILE_CREATE:
				_owner.FileCreate(data, reply);
				return true;
			case ServiceCommands.FILE_OPEN:
				_owner.FileOpen(data, reply);
				return true;
			case ServiceCommands.DELETE:
				_owner.FileDelete(data, reply);
				return true;
			case ServiceCommands.DIRECTORY_CREATE:
				_owner.DirectoryCreate(data, reply);
				return true;
			case ServiceCommands.LIST_FILES:
				_owner.ListFiles(data, reply);
				return true;
			case ServiceCommands.LIST_DIRECTORIES:
				_owner.ListDirectories(data, reply);
				return true;
			case ServiceCommands.MOVE_FILE:
				_owner.MoveFile(data, reply);
				return true;
			case ServiceCommands.LAST_MODIFIED:
				_owner.LastModified(data, reply);
				return true;
		}
		Log.e(TAG, "Unknown transaction id " + code);
		return false;
	}
}
