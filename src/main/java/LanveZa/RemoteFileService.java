/*
 * Declares text-file, folder and listing operations on a remote store, each addressed by a
 * directory and a file or folder name, on top of those inherited from RSBFileService. Every method
 * may fail with IOException or RSBException, and file contents are passed and returned as Strings.
 */
package LanveZa;

import belvomex.dynamicscrm.RSBException;

public interface RemoteFileService
	extends belvomex.dynamicscrm.RSBFileService
{
	public void writeFile(String directory, String fileName, String fileContents)
		throws java.io.IOException, RSBException;
	public void deleteFile(String directory, String fileName)
		throws java.io.IOException, RSBException;
	public void createFolder(String directory, String folderName)
		throws java.io.IOException, RSBException;
	public RemoteFileEntry[] listFiles(String directory, String pattern, String action)
		throws java.io.IOException, RSBException;
	public boolean fileExists(String directory, String fileName)
		throws java.io.IOException, RSBException;
	public String readFile(String directory, String fileName)
		throws java.io.IOException, RSBException;
	public String getFolder(String fileName)
		throws java.io.IOException, RSBException;
	public void renameFile(String oldDirectory, String oldFileName, String newFileName)
		throws java.io.IOException, RSBException;
}
