package MinoTia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// **********************************************************************************************
// Packs audit data into a zip archive in the system temporary directory before upload

public class ZipUtil 
{

	/**
	 * Logger the zipping work is reported to.
	 */
	public static Logger log = Logger.getLogger(ZipUtil.class.getName());

	/**
	 * Zips every file below dir whose name matches filter, with entry paths relative to dir.
	 * @param dir -- the directory to pack
	 * @param zipName -- the archive name without ".zip"
	 * @param filter -- regular expression a file name must match
	 * @return the archive file
	 * @throws IOException
	 */
	public static File zipDirectoryToFile(File dir, String zipName, String filter) throws IOException
	{
		return(zip(dir, zipName, filter));
	} // end zipDirectoryToFile

	/**
	 * Zips the one file f into an archive named after it.
	 * @param f -- the file to pack
	 * @return the archive file
	 * @throws IOException
	 */
	public static File zipFile(File f) throws IOException
	{
		// The filter is never applied to a single file. The archive takes the file's full name, so
		// b.txt becomes b.txt.zip, holding one entry named b.txt.
		return(zip(f, f.getName(), ".*"));
	} // end zipFile

	private static File zip(File source, String zipName, String filter) throws IOException
	{
		// Archives always go to java.io.tmpdir. A second call with the same zipName overwrites the
		// earlier archive.
		File zip = new File(System.getProperty("java.io.tmpdir"), zipName + ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try 
		{
			if (source.isDirectory())
			{
				addDirectory(zos, source, "", filter);
			}
			else
			{
				addFile(zos, source, source.getName());
			} // end if
		} 
		finally 
		{
			// The archive is only complete once closed. If adding fails, a partial archive is left
			// in the temporary directory.
			zos.close();
		} // end try
		log.log(Level.INFO, "Zipped " + source.getAbsolutePath() + " to " + zip.getAbsolutePath());
		return(zip);
	} // end zip

	private static void addDirectory(ZipOutputStream zos, File dir, String path, String filter) throws IOException
	{
		File[] files = dir.listFiles();
		// listFiles gives null when the directory cannot be read.
		if (files == null)
		{
			throw new IOException("Unable to list directory " + dir.getAbsolutePath());
		} // end if
		
		for (File f : files)
		{
			if (f.isDirectory())
			{
				// Folders get no entries of their own, so an empty folder or one with no matching
				// files leaves no trace. The filter must match the whole file name and never
				// applies to folder names.
				addDirectory(zos, f, path + f.getName() + "/", filter);
			}
			else if (f.getName().matches(filter))
			{
				// The entry path is relative to the packed folder, using "/" as the separator, for
				// example sub/b.txt.
				addFile(zos, f, path + f.getName());
			} // end if
		} // end for
	} // end addDirectory

	private static void addFile(ZipOutputStream zos, File f, String entryName) throws IOException
	{
		zos.putNextEntry(new ZipEntry(entryName));
		FileInputStream fis = new FileInputStream(f);
		try 
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = fis.read(buffer)) > 0)
			{
				zos.write(buffer, 0, n);
			} // end while
		} 
		finally 
		{
			fis.close();
		} // end try
		zos.closeEntry();
	} // end addFile

} // end class
