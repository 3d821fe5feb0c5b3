/*
 * Writes a byte stream across one or more files, opening the next file each time splitSize bytes
 * have gone into the current one; a splitSize of 0 or less keeps everything in one file. Each name
 * comes from the initial name, where a run of ? marks is replaced by the zero-padded file index,
 * or else .N is appended from the second file on. openFile closes the current stream, chooses the
 * name, refuses an existing file when overwrite is false, and resets bytesWritten, which the write
 * methods use to decide when to roll over.
 */
package LanveZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an internal class.
 */

class SplitFileOutputStream extends OutputStream
{

    public SplitFileOutputStream(String initialFile, long fileSplitSize, boolean overwrite)
            throws Asn1Exception
    {
        this.splitSize = fileSplitSize;
        this.fileName = initialFile;
        this.overwrite = overwrite;

        openFile(initialFile);
    }

    /**
     * The parameter fileName shadows the field, so the rewritten name stays local and each
     * rollover starts again from the pattern kept in this.fileName.
     */
    private void openFile(String fileName)
            throws Asn1Exception
    {
        try
        {
            if (out != null)
            {
                out.close();
            }
        }
        catch (java.io.IOException e)
        {
            throw new Asn1Exception(304, "Error closing file \"" + fileName + "\".");
        }

        bytesWritten = 0;

        if (splitSize > 0)
        {
            // Only the first run of consecutive ? marks is replaced. With log??.bin and index 3
            // the name becomes log03.bin; an index with more digits than marks, such as 123, is
            // written in full as log123.bin.
            if (fileName.indexOf("?") >= 0)
            {
                int str = fileName.indexOf("?");
                int numQ = 0;
                for (int i = str; i < fileName.length(); i++)
                {
                    if (fileName.charAt(i) == '?')
                    {
                        numQ++;
                    }
                    else
                    {
                        break;
                    }
                }


                String fi = "" + fileIndex;
                while (numQ > fi.length()) fi = "0" + fi;

                fileName = fileName.substring(0, str) + fi + fileName.substring(str+numQ);

                fileIndex++;
            }
            else
            {
                // Without ? marks the first file keeps the given name and later files get .1, .2
                // and so on, e.g. data.bin then data.bin.1.
                if (fileIndex > 0)
                {
                    fileName = fileName + "." + fileIndex;
                }

                fileIndex++;
            }
        }                   
       
        File test = new File(fileName);
        boolean fi = test.exists();
        
        // The check comes before FileOutputStream is opened, because opening an existing file
        // would truncate it.
        if ((overwrite == false) && (fi == true))
        {            
            throw new Asn1Exception(8, "File \"" + fileName + "\" exists and Overwrite is set to false.");
        }

        try
        {
            out = new FileOutputStream(fileName);

        }
        catch (java.io.IOException e)
        {
            throw new Asn1Exception(3, "Cannot create file \"" + fileName + "\".");
        }
    }

        public void write(byte[] b)
            throws java.io.IOException
       {
           write(b, 0, b.length);
       }


       public void write(byte[] buf, int offset, int len)
               throws IOException
       {
           if (buf == null)
           {
               throw new NullPointerException();
           }
           else if (
               (offset < 0) || (offset > buf.length) || (len < 0) ||
               (offset + len > buf.length) || (offset + len < 0))
           {
               throw new IndexOutOfBoundsException();
           }
           else if (len == 0)
           {
               return;
           }

           while (len > 0)
           {
               int numToWrite = len;

               if (splitSize > 0)
               {
                   // Chunks stop at the split boundary. With splitSize 100, 70 bytes already
                   // written and a 50-byte write, 30 bytes go here, the file rolls over, and the
                   // remaining 20 go to the next file.
                   numToWrite = (int) Math.min(len, splitSize - bytesWritten);
               }

               out.write(buf, offset, numToWrite);

               offset += numToWrite;
               len -= numToWrite;
               bytesWritten += numToWrite;

               // Rollover happens as soon as a file fills, so a write that ends exactly on the
               // boundary already creates the next, still empty, file.
               if ((splitSize > 0) && (bytesWritten >= splitSize))
               {
                   openFile(this.fileName);
               }
           }
       }

       public void flush()
               throws IOException
       {
           out.flush();
       }

       public void close()
               throws IOException
       {
           out.close();
       }

       /**
        * Stream for the current file, replaced by openFile at each rollover.
        */
       FileOutputStream out = null;
       private boolean overwrite = false;
       private String fileName = "";
       private long splitSize = 0;
       private long bytesWritten = 0;
       /**
        * Index used for the next file name; it is incremented only when splitSize is positive.
        */
       private int fileIndex = 0;

       /**
        * Unlike the array write, rolls over before writing, when the current file is already full,
        * and reports an I/O error as Asn1Exception code 3.
        */
       public void write(int b) throws Asn1Exception
       {

           if (splitSize > 0)
           {
               if (bytesWritten >= splitSize)
               {
                   openFile(this.fileName);
               }
           }

           try
           {
               out.write(b);
           }
           catch (java.io.IOException e)
           {            
               throw new Asn1Exception(3, "Cannot create file \"" + fileName + "\".");
           }

           bytesWritten++;
       }

       /**
        * When splitting, this equals the number of files opened so far; without splitting it stays
        * 0.
        */
       public int getFileIndex()
       {
           return fileIndex;
       }

}
