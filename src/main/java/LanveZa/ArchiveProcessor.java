/*
 * Collects files into archive entries, decides which of them to process and runs the per-entry
 * loop that subclasses fill in through processEntry, beginArchive, openArchive and closeArchive.
 * extractSpecs feeds '|'-separated specs through addPath into addFile or addDirectory, which
 * append to the shared entries vector and skip paths already listed. prepareEntries and
 * runOperation then fill the parallel selected array and totalBytes, and processSelected walks the
 * entries by index. Entries can be excluded through the attribute bitmask in flags or through the
 * wildcard list in filter. writeEntry puts the base path in front of each output path and refuses
 * any target whose canonical form lies outside that base.
 */
package LanveZa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class ArchiveProcessor extends ArchiveBase
{
	/**
	 * setBasePath ends a non-empty value with a separator, so writeEntry can join this and an
	 * entry path directly.
	 */
	protected String basePath = ""; //base path prepended to written entries
	/**
	 * Holds ArchiveEntry objects; it is a raw Vector, so every read casts the element.
	 */
	protected Vector entries = new Vector();
	/**
	 * Parallel to entries by index. It is only regrown when shorter than entries, so it can be
	 * longer, and the loops read only up to entries.size().
	 */
	protected boolean[] selected = new boolean[0];
		
	protected String filter = ""; //holds list of files to filter on compression/decompression
	/**
	 * Attribute bitmask: any entry whose attribute bits share a bit with this value is skipped,
	 * both in needsUpdate and in processSelected.
	 */
	protected int flags = 0;
	
	/**
	 * Backs the ExtractFilesOnly property. When true, processSelected cuts each entry's source
	 * path down to its name part before processEntry.
	 */
	private boolean flag = false;
	
	//recurse subdirectories
	protected boolean recurse;
	

	/**
	 * Static, so the value is shared by every instance.
	 */
	protected static int bufferSize = 256; //the size of the buffer

	/**
	 * overwrite and recurse start true, the same values reset() restores.
	 */
	public ArchiveProcessor(Object o)
	{
		super(o);
		overwrite = true;
		recurse = true;
	}



		

    //resets entry positions and progress before the operation
	@Override
	public void process(String operation) throws ArchiveException
	{
		if (isBusy())
		{
			reportError(125, "Component is busy.");
		}
		try
		{
			// Every entry's start and end positions go back to -1 before the base operation runs.
			// An IOException from these steps or from super.process is passed to handleError.
			resetEntryFlags();
			resetProgress();

			super.process(operation);	
		}
		catch (java.io.IOException e)
		{
			handleError(e);
		}
	}
   
	/**
	 * Walks all entries, including ones not selected.
	 */
	protected void resetEntryFlags() throws java.io.IOException
	{
		for (int i = 0; i < entries.size(); i++)
		{
			((ArchiveEntry)entries.elementAt(i)).setStartPos(-1);
			((ArchiveEntry)entries.elementAt(i)).setEndPos(-1);
		}
	}
	
	
	
	/**
	 * Sets all file entries which should be excluded.
	 * This string contains a list of file wildcards, separated by '|', which
	 * should be skipped during archive operations.
	 */
	public void setFilter(String v) throws ArchiveException
	{
		if (isBusy())
		{
			reportError(125, "Component is busy.");
		}
		filter = v;
	}
	
		
	private void setFlags(int v) throws ArchiveException
	{
		if (isBusy())
		{
			reportError(125, "Component is busy.");
		}
		flags = v;
	}



	/**
	 * FileAttributes.parse is tried first, and any exception from it falls back to letters.
	 * Example: "hs" becomes "HS", which gives 2|4 = 6. Letters other than H, S, A and R are
	 * ignored, and their order does not matter.
	 */
	private void parseFlags(String s)
		throws ArchiveException
	{
		try //try the attribute flags parser, if that fails, go with the single-letter form
		{   
			setFlags(FileAttributes.parse(s)); 
				
		}
		catch (Exception e)
		{
			int param = 0;
			s = s.toUpperCase();
			if (s.indexOf('H') != -1) //hidden
			{
				param |= 2;
			}
			if (s.indexOf('S') != -1) //system
			{
				param |= 4; 
			}
			if (s.indexOf('A') != -1) //Archive flag
			{
				param |= 32;
			}
			if (s.indexOf('R') != -1) //readonly
			{
				param |= 1;
			}
			setFlags(param);
		}
	}
	
	
	/**
	 * Builds letters in the fixed order H, S, A, R. Example: flags 35 (32+2+1) gives "HAR". Bits
	 * other than 1, 2, 4 and 32 are not shown.
	 */
	public String flagsToString()
	{
		String result = "";
		if ((flags & 2) == 2)  //hidden
		{
			result += "H";
		}
		if ((flags & 4) == 4) //system
		{
			result += "S";
		}
		if ((flags & 32) == 32) //archive flag
		{
			result += "A";
		}
		if ((flags & 1) == 1) //readonly
		{
			result += "R";
		}
		return result;
	}
	
	

	

	public boolean isFlagged()
	{
		return flag;
	}
	
	public void setFlagged(boolean v)
	{
		flag = v;
	}
	

	/**
	* This tells the processor to overwrite existing files.
	 * 
	*/
	public void setOverwrite(boolean v) throws ArchiveException
	{
		overwrite = v;
	}	

	/**
	 * Include subdirectories when archiving.
	 * 
	 */
	public void setRecurse(boolean v) throws ArchiveException
	{
		if (isBusy())
		{
			reportError(125, "Component is busy.");
		}
		recurse = v;		
	}

	/**
	 * The base path for the archived files.
	 * 
	 */
	public void setBasePath(String v) throws ArchiveException
	{
		// The separator test below looks at the raw argument, not the normalized value: "out" gets
		// a separator appended and "out/" does not.
		basePath = normalizePath(v);
		if (!v.equals("") && !endsWithSeparator(v))
		{
			basePath += separator;
		}
	}


	/**
	 * Handles three property names. A get returns the current value as text, and a set returns "".
	 * Any other name is passed to the base class.
	 */
	@Override
	protected String getProperty(ConfigProperty p)
		throws ArchiveException
	{
		if (p.is("excludedattributes"))
		{
			if (p.isGet())
			{
				return "" + flagsToString();
			}
			parseFlags(p.getValue());
			return "";
		}
		if (p.is("GuiAvailable"))
		{
			if (p.isGet())
			{
				return "" + isGuiAvailable();
			}
			setGuiAvailable(p.getValue());
			return "";
		}
		if (p.is("ExtractFilesOnly"))
		{
			if (p.isGet())
			{
				return "" + isFlagged();
			}
			setFlagged(p.getBoolean());
			return "";
		}
		return super.getProperty(p);		
	}
	


	
	
	
	
	//writes an entry below the base path
	protected boolean writeEntry(String fullPath, String entryName, InputStream inputStream, long mtime, int index) throws ArchiveException
	{
		// The base path is applied and checked only when there is a path and useBasePath is set.
		// Otherwise fullPath goes to writeEntryData unchanged.
		if ((!fullPath.equals("")) && (useBasePath))
		{
			fullPath = basePath + fullPath;
			try
			{
				// Works on canonical paths, so "../" segments are resolved. Example: with base
				// "out/", an entry "../x" resolves outside it and fails with code 112.
				if (!isInsideBasePath(fullPath))
				{
					throw new ArchiveException(112, "Can't write file " + fullPath + ": the path lies outside the base path.");
				}
			}
			catch (IOException ioe)
			{
				handleError(ioe);
				return false;
			}
			prepareTarget(fullPath);
			// An existing directory is an error only for file entries. A directory entry (name
			// ending in '/') has nothing to write, so it only gets the entry time when
			// preserveTimestamps is set, and counts as success.
			if (isDirectory(fullPath))
			{
				if  (!entryName.endsWith("/"))  //don't report error if it's a directory entry
				{
					throw new ArchiveException(112, "Can't write file " + fullPath + ": a directory of that name already exists.");
				}
				else
				{
					if (preserveTimestamps) //keep the entry's modification time on the existing folder
					{
						(new File(fullPath)).setLastModified(mtime);
					}
					return true;
				}
			}
		}
		try
		{
			// An IOException while writing is reported through handleError and turns into a false
			// result.
			return writeEntryData(fullPath, entryName, inputStream, mtime, index);
		}
		catch (IOException ioe)
		{
			handleError(ioe);
			return false;
		}
	}
	
	
	//returns true if the resolved path lies within the base path
	private boolean isInsideBasePath(String path) throws IOException
	{
		// An empty base path is compared against the current directory.
		String base = (new File(basePath.equals("") ? "." : basePath)).getCanonicalPath();
		String target = (new File(path)).getCanonicalPath();
		// The trailing separator keeps "/out" from counting as a prefix of "/output/x". The second
		// test below accepts the base directory itself.
		if (!base.endsWith(File.separator))
		{
			base += File.separator;
		}
		return target.startsWith(base) || (target + File.separator).equals(base);
	}
	
	/**
	 * Does the real work for entry i. Subclasses signal failures with ArchiveException, which
	 * processSelected reports per entry.
	 */
	protected abstract void processEntry(int i) throws ArchiveException;
		
	//returns true if the entry is to be skipped; this keeps the archive itself out of it
	protected boolean needsUpdate(int i) throws IOException
	{
		// A true result means the entry is excluded. The tests run in order: an empty source path
		// (stream entries) is never excluded; then the attribute mask; then the archive file
		// itself; then the filter list, matched with directory canonicalization.
		if (((ArchiveEntry)entries.elementAt(i)).getSourcePath().equals("")) //non-existent or write-from-stream
		{
			return false;
		}
		if ((flags &  ((ArchiveEntry)entries.elementAt(i)).getAttributes()) != 0) //useful for excluding windows system files
		{
			return true;
		}
		
		if (!archivePath.equals("") && //verify that sourcepath does not equal archivePath
		  ((new File( ((ArchiveEntry)entries.elementAt(i)).getSourcePath())).getCanonicalPath()).equals((new File(archivePath)).getCanonicalPath()))
		{
			return true;
		}
		
		return matchSpecs(((ArchiveEntry)entries.elementAt(i)).getSourcePath(), filter, true);
	}
	
	//helper function returns true if an error was found
	protected boolean checkInput(String inputFileName, int i) throws ArchiveException
	{			
		// A true result means the input cannot be used. A stream entry needs a non-empty entry
		// name, or error 124 results, and is otherwise accepted. An empty file name returns true
		// without a report. Directories pass without being opened.
		if (((ArchiveEntry)entries.elementAt(i)).getStream() != null)
		{
			if (((ArchiveEntry)entries.elementAt(i)).getEntryName().length() == 0)
			{
				throw new ArchiveException(124, "Must specify a compressed name when using the InputStream functionality.");
			}
			return false;
		}
		 
		if (inputFileName.equals("")) //non-existent or write-from-stream
		{
			return true;
		}
		else if ((new File(inputFileName)).isDirectory())
		{
			return false;
		}
		try
		{   
			// The file is opened and closed at once, only to prove it is readable. A failure is
			// reported as error 111 for this entry.
			FileInputStream inputStream = new FileInputStream(inputFileName);
			inputStream.close();	
		}
		catch (IOException e)
		{
			reportEntryError("Could not open file for read.", 111, i, inputFileName);
			return true;			
		}
		return false;
	}

	/**
	 * Gives empty entry names the name part of their source path, marks each entry selected when
	 * needsUpdate does not exclude it, and sums the sizes of the selected entries into totalBytes.
	 */
	protected boolean prepareEntries() throws IOException, ArchiveException
	{
		if (isBusy())
		{
			reportError(125, "Component is busy.");
		}
		resetProgress();
		completedBytes = 0;
		totalBytes = 0;
		
		if (selected.length < entries.size()) //resize if needed
			selected  = new boolean[entries.size()];
		for (int i = 0; i < entries.size(); i++)
		{
			if (((ArchiveEntry)entries.elementAt(i)).getEntryName().equals(""))
			{
				((ArchiveEntry)entries.elementAt(i)).setEntryName( getNamePart(((ArchiveEntry)entries.elementAt(i)).getSourcePath()));
			}
			
			boolean nu = needsUpdate(i);
			selected[i] = !nu; 
			
			if (!nu) //if it's not excluded
			{
				if (((ArchiveEntry)entries.elementAt(i)).getStream() != null) //read size from stream (if available)
				{
					// available() only counts bytes readable without blocking, so stream sizes in
					// totalBytes can be low.
					totalBytes += ((ArchiveEntry)entries.elementAt(i)).getStream().available();					
				}
				else
				{
					totalBytes += ((ArchiveEntry)entries.elementAt(i)).getSize();
				}					
			}
		}
		return true;
	}

	@Override
	protected boolean prepare() throws IOException, ArchiveException
	{
		if (isBusy())
		{
			reportError(125, "Component is busy.");
		}
		resetProgress();
		// If base preparation fails, the entries are left as they are.
		if (!super.prepare())
		{
			return false;
		}
		return prepareEntries();
	}
	

	
	public abstract void beginArchive() throws ArchiveException;
	
	/**
	 * state is 3 during the loop and 1 afterwards. A cancel stops at the next entry boundary.
	 */
	private void processSelected(boolean selectedOnly) throws ArchiveException
	{
		state = 3; 
		for (int i = 0; i < entries.size(); i++)
		{
			if (cancelled)
			{
				break;
			}

			// The flag is wrapped in a one-element array so checkEntry can change it in place.
			// When selectedOnly is false, it starts out false for every entry.
			boolean[] skip = {(selectedOnly ? !selected[i] :  false)};
			checkEntry(i, skip); 
			
			if (skip[0])
				continue;
			
			// The attribute mask is tested again here because the name-based selection in
			// runOperation does not look at flags.
			if ((((ArchiveEntry) entries.elementAt(i)).getAttributes() & flags) != 0)
				continue;

			onEntryStart(i);
			try
			{
				// This changes the stored source path itself, so any later run sees the shortened
				// path.
				if (isFlagged()) //strip the directory part of the source path
				{
					((ArchiveEntry)entries.elementAt(i)).setSourcePath(getNamePart(((ArchiveEntry)entries.elementAt(i)).getSourcePath()));
				}
				
				processEntry(i);
			}
			catch (ArchiveException ae)
			{   			
				// A failure in one entry is reported and the loop goes on, and onEntryEnd still
				// runs for that entry.
				state = 1; //idle while the error is reported
				reportEntryError(ae.getMessage(),ae.getCode(), i, ((ArchiveEntry)entries.elementAt(i)).getSourcePath());
				state = 3; 
			}			
			onEntryEnd(i);
		}
		state = 1; //after processing
	}


	protected void onEntryStart(int i) throws ArchiveException
	{
		//default implemtentaion does nothing
	}
	
	
	protected abstract void openArchive() throws IOException, ArchiveException;
	protected abstract void closeArchive() throws IOException;
				
	
	/**
	 * Calls beginArchive only when state is not 1, then opens the archive, recomputes selection
	 * and totals, processes the entries and closes the archive. Any exception clears all entries
	 * and progress before handleError, so the entry list is lost after a failure.
	 */
	private void runOperation(boolean selectedOnly, String files) throws ArchiveException
	{
		try
		{
			cancelled = false;
			if (isBusy())
			{
				reportError(125, "Component is busy.");
			}

			if (state != 1)
			{
				beginArchive();
			}
			
			openArchive();
			
			completedBytes = 0;
			totalBytes = 0;

			if (selectedOnly)
			{
				if (selected.length < entries.size()) //resize if needed
					selected  = new boolean[entries.size()];
				for (int i = 0; i < entries.size(); i++)
				{
					// An entry is selected when its entry name matches the files spec and does not
					// match filter. Neither match uses directory canonicalization.
					selected[i] = matchSpecs(((ArchiveEntry)entries.elementAt(i)). getEntryName(), files, false) && !matchSpecs(((ArchiveEntry)entries.elementAt(i)). getEntryName(), filter, false);
					if (selected[i])
					{
						totalBytes += ((ArchiveEntry)entries.elementAt(i)).getSize();
					}
				}
			}
			else 
			{
				for (int i = 0; i < entries.size(); i++)
				{
					totalBytes += ((ArchiveEntry)entries.elementAt(i)).getSize();
				}
			}

			processSelected(selectedOnly);
			closeArchive();
		}
		catch (Exception e)
		{
			entries.clear();
			resetProgress();
			handleError(e);
		}
	}

	/**
	 * Processes every entry, with no name spec.
	 */
	public void execute() throws ArchiveException
	{
		runOperation(false, "");
	}



	
	
	
	
	
	
    /**
     * When f is null, the File and isDir are worked out here and the isDir argument is ignored.
     * The archive file and any canonical path already in stopList are skipped.
     */
    protected void addFile(String file, String entryName, Vector stopList, File f, boolean isDir, boolean recurse)
		throws ArchiveException, IOException
	{     
		
		if (f == null)
		{
			f = new File(file);
			isDir = f.isDirectory();
		}

		//don't add the current archive to itself
		String canonicalPath = f.getCanonicalPath();
		if ((!archivePath.equals("")) && 
			(canonicalPath.equals((new File(archivePath)).getCanonicalPath())))
		{
			return;
		}

		//don't add a file that is already an entry
		if (stopList.contains(canonicalPath))
		{
			return;
		}
				
		// A directory with an empty entry name is a top-level base: it gets no entry of its own,
		// but its children are still walked below.
		if (isDir && (entryName.length() == 0))
		{
			//don't create an entry for the immidiate base path
		}
		else 
		{				
			addEntry(); //adds a new entry
			// Directory entry names always end with '/', which writeEntry uses to tell directory
			// entries apart.
			if (isDir && !endsWithSeparator(entryName))				
			{
				entryName += '/';
			}
			((ArchiveEntry)entries.elementAt(entries.size() - 1)).setEntryName(entryName);
			((ArchiveEntry)entries.elementAt(entries.size() - 1)).setSourcePath(file);
			
			int attrs = getFileAttributes(f, isDir);
			((ArchiveEntry)entries.elementAt(entries.size() - 1)).setAttributes(new FileAttributes(attrs).getBits());
		}
		

		if (isDir && recurse)
		{			
			// list() returns null when the path is not a readable directory; in that case children
			// are skipped.
			String[] list = f.getCanonicalFile().list();
			if (list == null)
			{				
				return;
			}


			for (int i = 0; i < list.length; i++)
			{								
				// Children pass null for f, so each one is checked for being a directory again,
				// and the recurse choice is passed on.
				addFile(
					withSeparator(file) + list[i], 
					withSeparator(entryName) + list[i],
					stopList, 
					null, false, recurse);
			}
		}

		
	}
	
	protected void addEntry()
	{
		entries.add(new ArchiveEntry());
	}
	
	/**
	 * Example: "dir" becomes "dir" plus the separator, "dir/" is unchanged, and "" stays "", so
	 * top-level children get bare names.
	 */
	private static String withSeparator(String s)
	{
		if (s.length() == 0)
		{
			return "";
		}
		char c = s.charAt(s.length() - 1);
		if ((c != separator) && (c != '/'))
		{
			return s + separator;
		}
		return s;
	}

	/**
	 * Expands a wildcard: pathSpec is matched against each child name, entry names build up with
	 * '/', and subdirectories are walked only when recurse is set. Example: pattern "*.txt" over
	 * docs containing a.txt and sub/b.txt gives entries "a.txt" and "sub/b.txt".
	 */
	protected void addDirectory(String pathSpec, String dir, String entryName, Vector stopList)
		throws ArchiveException, IOException
	{

		if (dir.equals(""))
		{
			dir = ".";
		}
		
		String[] list = (new File(dir)).getCanonicalFile().list();
		String entryName2 = "";
		if (list == null)
		{
			return;
		}

		for (int i = 0; i < list.length; i++)
		{
			if (cancelled)
			{
				return;
			}

			// Reports progress once for each name listed, which gives a way to check cancelled
			// between names.
			reportProgress(0);
                
			String file = dir;
			char separatorChar = file.charAt(file.length() - 1);
			if ((separatorChar != separator) && (separatorChar != '/'))
			{				
				file += separator;
			}
			file += list[i];

			File f = new File(file);

			boolean isDir = f.isDirectory();
			if (isDir)
			{
				if (recurse)
				{         
					if (pathMatches(list[i], pathSpec))
					{
						// recurse is false here because the recursive addDirectory call on the
						// next lines walks the subdirectory itself, so its children are not added
						// twice.
						addFile(file, entryName + list[i]+'/', stopList, f, isDir, false);  //add the directory entry itself
					}
					entryName2 = entryName + list[i]+'/'; 
					addDirectory(pathSpec, file, entryName2, stopList);   
				}
			}
			else //is a file
			{
				if (pathMatches(list[i], pathSpec))
				{
					addFile(file, entryName + list[i], stopList, f, isDir, false); //don't recurse directories
				}
			}
		}
	}

	
	/**
	 * Without '?', '*' or '<', the spec is one path added under its name part, following the
	 * recurse setting. Otherwise it is split into a directory to list and a name pattern.
	 */
	protected void addPath(String pathSpec, Vector stopList)
		throws ArchiveException, IOException
	{
		if (!hasWildcards(pathSpec))
		{
			addFile(pathSpec, getNamePart(pathSpec), stopList, null, false, recurse);
		}
		else
		{
			addDirectory(getNamePart(pathSpec), getDirPart(pathSpec), "", stopList);
		}
	}
	 
	/**
	 * Canonical source paths of the entries already present, used as the stop list so that a spec
	 * does not add them again.
	 */
	private Vector listEntryPaths()
		throws java.io.IOException
	{
		Vector result = new Vector();
		for (int i = 0; i < entries.size(); i++)
		{
			result.add((new File(((ArchiveEntry)entries.elementAt(i)).getSourcePath())).getCanonicalPath());
		}
		return result;
	}

	
	/**
	 * Each '|'-separated token is trimmed and added in turn. On cancel, reset() drops every entry,
	 * including those added before this call, and restores the default settings.
	 */
	public void extractSpecs(String v)
		throws ArchiveException
	{
		if (isBusy())
		{
			reportError(125, "Component is busy.");
		}
		try
		{
			resetProgress();
			
			Vector stopList = listEntryPaths();
			StringTokenizer st = new StringTokenizer(v, "|");
			while (st.hasMoreTokens() && !cancelled)
			{
				addPath(st.nextToken().trim(), stopList );
			}
			if (cancelled)
			{
				reset();
			}
		}
		catch (IOException e)
		{
					handleError(e);
		}
	}
	
	/**
	 * process("") clears entry positions and progress first. The values below match the
	 * constructor defaults.
	 */
	public void reset() throws ArchiveException
	{
		process("");
		entries.clear();
		setFlags(0);
		setIncludeDirs(false);
		setSkipErrors(false);
		setFilter("");
		setBasePath("");
		setOverwrite(true);
		setRecurse(true);
		setGuiAvailable("");
		cancelled = false;
	}
	

	/**
	 * Returns true if file matches any non-empty '|' token. With checkDirs, the directory parts of
	 * both the pattern and the file are made canonical so that relative and absolute forms compare
	 * equal, and a token whose canonical path fails is skipped.
	 */
	protected boolean matchSpecs(String file, String spec, boolean checkDirs)
	{
		StringTokenizer st = new StringTokenizer(spec, "|");
		while (st.hasMoreTokens())
		{
			String ptn = st.nextToken().trim();
			if (ptn.length() == 0)
			{
				continue;
			}
				
				
			if (checkDirs)
			{
				if (!getDirPart(ptn).equals(""))
				{
					try
					{
						String curentcanonicalPath = (new File(getDirPart(ptn))).getCanonicalPath();
						if (!endsWithSeparator(curentcanonicalPath))
						{
							curentcanonicalPath += separator;
						}  
						ptn = curentcanonicalPath + getNamePart(ptn);
					}
					catch (IOException e)
					{
						continue;
					}
				}
					
				if (!getDirPart(file).equals(""))
				{
					try
					{
						String curentcanonicalPath = (new File(getDirPart(file))).getCanonicalPath();
						if (!endsWithSeparator(curentcanonicalPath))
						{
							curentcanonicalPath += separator;
						}  
						file = curentcanonicalPath + getNamePart(file);
					}
					catch (IOException e)
					{
						continue;
					}
				}
			}
			if (pathEquals(file, ptn))
			{
				return true;
			}
			
			// A pattern ending in a separator matches by directory prefix: "docs/" matches
			// "docs/a.txt", and also "docs" itself through the appended slash.
			if (endsWithSeparator(ptn))
			{
				
				if (ptn.length() <= file.length())
				{
					if (pathEquals(file.substring(0, ptn.length()), ptn))
					{
						return true;
					}
				}
				else if (!endsWithSeparator(file))
				{
					if (pathEquals(file + "\\", ptn) || pathEquals(file + "/", ptn))
					{
						return true;
					}					
				}
			}
			
			String filePart = getNamePart(ptn);
			
			// Pattern with a directory part: the directories must be equal, or, with recurse and a
			// wildcard pattern, the file's directory must start with the pattern's directory. Then
			// the name part is matched against the name pattern.
			if (!filePart.equals(ptn)) //if there's a filename or wildcard filename
			{
				if (pathEquals(getDirPart(ptn), getDirPart(file))
					|| (recurse &&
						pathStartsWith(getDirPart(file), getDirPart(ptn))
						&& hasWildcards(ptn))
				)
				{//at this point, the directory parts match each other, and the file part is a wildcard OR a complete filename.
					
					String s = getNamePart(file);
					if ((s.length() > 0) && pathMatches(s,  filePart))
					{
						return true;
					}
				}
			}
			else //if there is NOT a directory part
			{
				// A pattern with no directory part matches by file name in any directory, but only
				// if it has wildcards. A plain name matches only through the exact comparison
				// above.
				if (hasWildcards(ptn) && pathMatches(getNamePart(file), ptn))
				{
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Both separator styles are compared as '/', and case is folded with toUpperCase unless
	 * caseSensitive is set.
	 */
	protected boolean pathEquals(String file1, String file2)
	{
		file1 = file1.replace(separator, '/');
		file2 = file2.replace(separator, '/');			
		if (!caseSensitive)
		{
			file1 = file1.toUpperCase();
			file2 = file2.toUpperCase();
		} 
		return file1.equals(file2);
	}

	/**
	 * Unlike pathEquals, this does not turn separators into '/'.
	 */
	protected boolean pathStartsWith(String file1, String file2)
	{
		if (!caseSensitive)
		{
			file1 = file1.toUpperCase();
			file2 = file2.toUpperCase();
		} 
		return file1.startsWith(file2);
	}

	protected boolean pathMatches(String file, String ptn)
	{
		if (!caseSensitive)
		{
			file = file.toUpperCase();
			ptn = ptn.toUpperCase();
		} 		
		// WildcardMatcher does the matching after the case folding above.
		return WildcardMatcher.matches(file, ptn);
	}

	protected boolean hasWildcards(String file)
	{
	  for (int i = 0; i < file.length(); i++)
	  {
		char c = file.charAt(i);
		if ((c == '?') || (c == '*') || (c == '<')) 
		{
			return true;
		}
	  }
	  return false;
	}


	protected boolean isDirectory(String path)
	{
		return (new File(path)).isDirectory();
	}

	/**
	 * Accepts both '/' and '\\', whatever the platform separator is.
	 */
	protected boolean endsWithSeparator(String path)
	{
		if (path.length() == 0)
		{
			return false;
		}
		char c = path.charAt(path.length() - 1);
		return ((c == '/') || (c == '\\'));
	}
	


	/**
	 * cancelled is checked in processSelected, addDirectory and extractSpecs.
	 */
	@Override
	protected boolean supportsCancel()
	{
	   return true; 
	}
		
}
