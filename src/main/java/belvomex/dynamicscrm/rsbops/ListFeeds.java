/*
 * Lists the script feeds in a folder, one output set per .rsb or .rsd file, optionally descending
 * into subfolders. exec stores the context and the parsed inputs in fields, resolves the path
 * input through the context, and hands the folder to the recursive listFeeds. listFeeds reads
 * those fields at every level.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorContext;
import LanveZa.RsbUtils;

import java.io.File;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;
import belvomex.dynamicscrm.RSBUtils;

/**
 * 
 * Drill Down Operation. Lists your feeds in a directory (folder).
 * 
 */


public class ListFeeds implements RSBOperation {
	String baseUrl = null;
	String siteUrl = null;
	boolean recurse = false;
	boolean listInfo = false;
	/**
	 * Held so that the recursive listFeeds can emit outputs without passing the context down.
	 */
	RSBContext context = null;
	
	public String info() {
		return "<rsb:info desc='Lists the feeds currently installed in BelvoMex.' treatas='list'>"
				+ Core.rsbNamespace
				+ "<input name=recurse desc='To selectively recurse through sub-directories.' default='false' values='true, false'/>"
				+ "<input name=listinfo desc='To optionally list the info of the script.' def='true' values='false, true'/>"
				+ "<input name=path desc='List the feeds at the path specified. Ideally you should leave the default unchanged so that the path changes as you drop the .rsb in different directories.' def='.'/>"
				+ "<input name=siteurl desc='The operation will use the siteURL to form the complete URL to be advertized for the scripts.'/>"			
				+ "<output name=title desc='The title of the script.'/>"
				+ "<output name=description desc='The description of the script.'/>"
				+ "<output name=url desc='The URL of the script.'/>"
				+ "<output name=infourl desc='The URL of the info (meta-data) of the script.'/>"
				+ "<output name=cdate desc='The date on which this feed was created.'/>"
				+ "<output name=mdate desc='The date on which this feed was modified.'/>"
				+ "<output name=filename desc='The filename of the script.'/>"
				+ "<output name=infoxml desc='The metadata for the feed.'/>" + "</rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException
	{
		this.context = context;
		String path = context.mapPath(context.getInput("path"));
		recurse = RSBUtils.getAsBool(context.getInput("recurse"));
		listInfo = RSBUtils.getAsBool(context.getInput("listinfo"));
		baseUrl = context.getInput("baseURL");
		siteUrl = ((ConnectorContext)context).getHost().settings.siteUrl;
		
		listFeeds(new File(path));
	}

	
	/**
	 * Handles the files of a folder before its subfolders, so each folder's feeds are output
	 * before the feeds beneath it. The type test is a plain suffix check with no dot, so any name
	 * ending in rsb or rsd counts. RsbUtils.setOutputsForFile does the per-file output, with
	 * listInfo passed through.
	 */
	private void listFeeds(File current_path)
	{
		File [] files = current_path.listFiles();
		for (int i = 0; i < files.length; i++){
			// check for rsb or rsd files as feeds, we do not process others.
			if (files[i].isFile() && (files[i].getName().endsWith("rsb") || files[i].getName().endsWith("rsd")))
			{
				RsbUtils.setOutputsForFile(files[i].getAbsolutePath(), context, listInfo);
			}
		}
		
		// Without recurse, subfolders are ignored entirely and only this folder's files are
		// listed.
		if (recurse){
			for(int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory()){
					listFeeds(files[i]);
				}
			}
			
		}
	}
}
