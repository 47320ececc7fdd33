/*
 * Checks FileService end to end through its real binder. Each test builds the service under
 * Robolectric, uses its external files directory as the base, and wraps the binder in
 * ClientFileService as a client app would. Results are checked both by return values and by the
 * files on disk. Listener messages collect in _errors: a test that expects one consumes it with
 * assertOneError, and the @After check fails any test that leaves errors behind. Client paths
 * start with "/" and resolve under the base, and paths that climb out with ".." are expected to be
 * refused.
 */
package com.welmedex.fileservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.welmedex.fileservice.client.ClientFileService;
import com.welmedex.fileservice.client.IHandleException;
import com.welmedex.fileservice.common.ServiceCommands;
import com.welmedex.fileservice.server.FileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binds FileService as the host does and calls it through ClientFileService, as a client app does.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServiceTest
{
	private File _base;
	private IBinder _binder;
	private ClientFileService _client;
	private final List<String> _errors = new ArrayList<>();
	/**
	 * The method reference turns each reported stack-trace text into one entry of _errors.
	 */
	private final IHandleException _listener = _errors::add;

	@Before
	public void bind()
	{
		Intent intent = new Intent();
		// create() runs the service's onCreate before onBind, so the binder comes from a service
		// set up as the host leaves it.
		FileService service = Robolectric.buildService(FileService.class, intent).create().get();
		// write() and the direct File checks resolve against this directory, so they see the same
		// files the service does.
		_base = service.getExternalFilesDir(null);
		_binder = service.onBind(intent);
		_client = new ClientFileService(_binder);
	}

	@After
	public void noOtherErrors()
	{
		// The message lists the collected errors, so an unexpected failure shows which call
		// produced it.
		assertTrue(_errors.toString(), _errors.isEmpty());
	}

	private File write(String path, String text) throws IOException
	{
		File file = new File(_base, path);
		// Makes the missing parents first, so a nested path such as "/tree/sub/two.txt" can be
		// written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Sorts in place and returns the same array, so expected arrays can be written in lexical
	 * order whatever order the listing returns.
	 */
	private static String[] sorted(String[] list)
	{
		Arrays.sort(list);
		return list;
	}

	private void assertOneError(String part)
	{
		assertEquals(_errors.toString(), 1, _errors.size());
		assertTrue(_errors.get(0), _errors.get(0).contains(part));
		_errors.clear();
	}

	@Test
	public void existsFindsFilesAndDirectoriesUnderTheBase() throws IOException
	{
		write("/docs/a.txt", "a");
		assertTrue(_client.Exists("/docs/a.txt", _listener));
		assertTrue(_client.Exists("/docs", _listener));
		assertFalse(_client.Exists("/docs/b.txt", _listener));
		// This file sits in the base's parent and is reachable only through "..". Because the test
		// consumes no error, the false result must come without any listener call.
		new File(_base.getParentFile(), "outside.txt").createNewFile();
		assertFalse(_client.Exists("/../outside.txt", _listener));
	}

	@Test
	public void createFileWritesThroughTheDescriptor() throws IOException
	{
		ParcelFileDescriptor fd = _client.CreateFile("/new.txt", _listener);
		// Closing the stream also closes the descriptor, so the bytes are written before the file
		// is read back.
		try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd))
		{
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("hello", new String(Files.readAllBytes(new File(_base, "new.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void openFileReadsAnExistingFile() throws IOException
	{
		write("/read.txt", "content");
		ParcelFileDescriptor fd = _client.OpenFile("/read.txt", _listener);
		try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd))
		{
			assertEquals("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void deleteRemovesFilesAndWholeDirectories() throws IOException
	{
		File file = write("/one.txt", "1");
		write("/tree/sub/two.txt", "2");
		_client.Delete("/one.txt", _listener);
		_client.Delete("/tree", _listener);
		// Deleting a missing path must stay silent, or the @After check fails.
		_client.Delete("/missing", _listener);
		assertFalse(file.exists());
		assertFalse(new File(_base, "tree").exists());
	}

	@Test
	public void createDirectoryMakesTheDirectory()
	{
		_client.CreateDirectory("/made", _listener);
		assertTrue(new File(_base, "made").isDirectory());
		// "/no" does not exist, so this fails, which shows that missing parents are not created.
		_client.CreateDirectory("/no/such", _listener);
		assertOneError("Failed to create");
	}

	@Test
	public void listFilesFiltersBySuffixFlatAndRecursive() throws IOException
	{
		write("/photos/a.jpg", "a");
		write("/photos/notes.txt", "n");
		write("/photos/2026/b.jpg", "b");
		write("/music/song.mp3", "s");
		// The flat listing skips the jpg inside 2026 and the txt, and the recursive listing from
		// "/" picks that jpg up.
		assertArrayEquals(new String[] { "/photos/a.jpg" }, _client.ListFiles("/photos", ".jpg", false, _listener));
		assertArrayEquals(new String[] { "/photos/2026/b.jpg", "/photos/a.jpg" }, sorted(_client.ListFiles("/", ".jpg", true, _listener)));
		// A null suffix means no filter, so every file under the base is returned.
		assertArrayEquals(new String[] { "/music/song.mp3", "/photos/2026/b.jpg", "/photos/a.jpg", "/photos/notes.txt" },
				sorted(_client.ListFiles("/", null, true, _listener)));
	}

	@Test
	public void listDirectoriesFiltersByNamePartFlatAndRecursive() throws IOException
	{
		write("/photos/2026/b.jpg", "b");
		write("/photos/2025/c.jpg", "c");
		write("/music/song.mp3", "s");
		assertArrayEquals(new String[] { "/music", "/photos" }, sorted(_client.ListDirectories("/", null, false, _listener)));
		// Only music and photos sit at the top level and neither contains "20", so the flat result
		// is empty. The recursive call with "26" reaches 2026 but not 2025.
		assertArrayEquals(new String[0], _client.ListDirectories("/", "20", false, _listener));
		assertArrayEquals(new String[] { "/photos/2026" }, _client.ListDirectories("/", "26", true, _listener));
		assertArrayEquals(new String[] { "/music", "/photos", "/photos/2025", "/photos/2026" },
				sorted(_client.ListDirectories("/", null, true, _listener)));
	}

	@Test
	public void moveFileRenames() throws IOException
	{
		File source = write("/from.txt", "moved");
		_client.MoveFile("/from.txt", "/to.txt", _listener);
		assertFalse(source.exists());
		assertEquals("moved", new String(Files.readAllBytes(new File(_base, "to.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void getLastModifiedReturnsTheFileTime() throws IOException
	{
		File file = write("/time.txt", "t");
		// Asserting that the set succeeded keeps the comparison meaningful on file systems that
		// reject it.
		assertTrue(file.setLastModified(1700000000000L));
		assertEquals(1700000000000L, _client.GetLastModified("/time.txt", _listener));
	}

	@Test
	public void warmUpMakesARoundTripAndNamesItsCodeWhenRefused()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// WarmUp takes no listener and reports on System.err, so stderr is captured. Autoflush
		// makes the text readable at once.
		System.setErr(new PrintStream(printed, true));
		try
		{
			_client.WarmUp();
			assertEquals("", printed.toString());
			// A bare Binder handles no codes, so the transaction is refused and the client prints
			// the code it sent.
			new ClientFileService(new Binder()).WarmUp();
			assertTrue(printed.toString().contains("Command unknown 255"));
		}
		finally
		{
			// Restored in finally, so a failed assertion cannot leave stderr redirected for later
			// tests.
			System.setErr(err);
		}
	}

	@Test
	public void refusedPathsAndCodesReachTheListener() throws Exception
	{
		assertNull(_client.CreateFile("/../escape.txt", _listener));
		assertOneError("Path outside of base directory");
		assertFalse(new File(_base.getParentFile(), "escape.txt").exists());

		// The raw transact shows the service side: the refusal travels in the reply parcel, and
		// readException rethrows it as IllegalStateException.
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		data.writeString("/../x");
		// The code is known, so transact returns true even though the path is refused.
		assertTrue(_binder.transact(ServiceCommands.FILE_OPEN, data, reply, 0));
		try
		{
			reply.readException();
			fail();
		}
		catch (IllegalStateException e)
		{
			assertTrue(e.getMessage().contains("Path outside of base directory"));
		}
		// An unrecognized code makes transact return false rather than write an exception into the
		// reply.
		assertFalse(_binder.transact(42, data, reply, 0));
		data.recycle();
		reply.recycle();
		new ClientFileService(new Binder()).Exists("/a", _listener);
		// The expected message shows that Exists sends code 1.
		assertOneError("Command unknown 1");
	}

	@Test
	public void wrongKindsOfPathReachTheListener() throws IOException
	{
		write("/file.txt", "f");
		new File(_base, "dir").mkdir();
		// A directory at the path makes CreateFile return null with an error instead of a
		// descriptor.
		assertNull(_client.CreateFile("/dir", _listener));
		assertOneError("Path is directory!");
		_client.CreateDirectory("/file.txt", _listener);
		assertOneError("File exists at path!");
		assertNull(_client.ListFiles("/file.txt", null, false, _listener));
		assertOneError("is not directory");
		assertNull(_client.ListDirectories("/file.txt", null, false, _listener));
		assertOneError("is not directory");
		_client.MoveFile("/missing.txt", "/other.txt", _listener);
		assertOneError("Source does not exist!");
		// An existing destination refuses the move even when it is a directory.
		_client.MoveFile("/file.txt", "/dir", _listener);
		assertOneError("Destination already exists!");
		// A missing file yields 0 together with an error.
		assertEquals(0, _client.GetLastModified("/missing.txt", _listener));
		assertOneError("does not exist!");
	}
}
