/*
 * Drives an external scanning executable on Windows and checks the local setup that the launcher
 * needs. The constructor reads the CPU identifier from the registry and uses it to pick install
 * and registry paths into static fields. proveriSistem, skeniraj and run read those fields, so a
 * TCDriver must be created first. A scan resets two registry values, starts the executable, and
 * starts an inner polling thread that sets the shared volatile Gotovo flag once SessionFinished
 * reads 1. Callers wait on that flag and then read ImageCounter. The class also has file helpers
 * for emptying folders, deleting files by extension and appending a document_root line to a config
 * file.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TCDriver
{
        public static String Putanja;
        public static String Putanja2;
        public static String PutanjaTWAINCOM_EXE;
        public static String PutanjaTWAIN;
public static String PutanjaTWAIN_2;
             /**
              * The polling thread writes Gotovo and other threads read it. Nothing here resets it
              * to false, so only the first scan in a JVM is waited on.
              */
             public static volatile boolean Gotovo=false;

 /**
  * Static so that the anonymous filter in deleteFileExt can read it. It holds the suffix from the
  * latest call.
  */
 private static String ekstenzija ;





      public TCDriver()
      {

          // If the read throws, regVal stays empty and the else branch below is chosen.
          String regVal="";

          try
              {
                  regVal=WinRegistry.readString (
                         WinRegistry.HKEY_LOCAL_MACHINE,
                         "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
                         "Identifier",0);
              }
              catch(Exception e)
              {
                  System.out.println("ERROR Greska citanja verzije OS iz registry");
                  e.printStackTrace();
              }
              // An identifier containing x86 selects the plain Program Files paths. Any other
              // value, including the empty default, selects the (x86) folder and the Wow6432Node
              // keys.
              if(regVal.contains("x86"))
                {
                  Putanja="C:\\Program Files\\TWAINCommander 2.0\\";
                       Putanja2="C:/Program Files/TWAINCommander 2.0/";
                                  PutanjaTWAINCOM_EXE="C:\\Program Files\\TWAINCommander 2.0\\TWAINCOM.EXE";
                                  PutanjaTWAIN="Software\\JUNGCLAUS SOFTWARE ENGINEERING\\TWAINCommander\\";
                                  // The _2 variants end with a double quote because
                                  // proveraRegistry and proveraImageCounter open the quote with
                                  // \"HKLM\\ and pass the key as one quoted string.
                                  PutanjaTWAIN_2="Software\\JUNGCLAUS SOFTWARE ENGINEERING\\TWAINCommander\"";

                }
                else
                {
                                                Putanja="C:\\Program Files (x86)\\TWAINCommander 2.0\\";
                                  Putanja2="C:/Program Files (x86)/TWAINCommander 2.0/";
                                  PutanjaTWAINCOM_EXE="C:\\Program Files (x86)\\TWAINCommander 2.0\\TWAINCOM.EXE";
                                  PutanjaTWAIN="Software\\Wow6432Node\\JUNGCLAUS SOFTWARE ENGINEERING\\TWAINCommander\\";
                                  PutanjaTWAIN_2="Software\\Wow6432Node\\JUNGCLAUS SOFTWARE ENGINEERING\\TWAINCommander\"";


                }

      }

        public static boolean proveriFajl(String fajl)
        {
                File file=new File(fajl);

                if (file.exists())
                {
                        return true;

                }

                return false;
        }

        /**
         * Checks prerequisites in a fixed order and returns the first failure: 1 if the executable
         * is missing, 2 if the conversion jar is missing, 3 if the upload jar is missing, 4 if the
         * scan folder is missing and cannot be created. After that it returns what findOrAppend
         * gives: 0, 5 or 55.
         */
        public static int proveriSistem(String path)
        {
                File file=new File(PutanjaTWAINCOM_EXE);

                if (! file.exists())
                {
                     return 1;

                 }

                 file=new File("C:\\mega_computer\\jpg2pdf.jar");

                 if (! file.exists())
                 {
                     return 2;

                 }

                 file=new File("C:\\mega_computer\\postCopy.jar");

                 if (! file.exists())
                 {
                     return 3;
                 }

                 // A missing folder is created together with its parents. 4 is returned only if
                 // mkdirs fails.
                 file=new File("C:\\mega_computer"+path);

                 if (! file.exists())
                 {
                          if(!file.mkdirs())
                                return 4;
                  }


             return findOrAppend("C:\\mega_computer\\utils\\mongoose.conf",path);
        }

    // Empties directories recursively; the directories themselves are kept
    public void delete(File f) throws IOException
    {
      // Deletes files only and recurses into subdirectories. A file that cannot be deleted throws
      // FileNotFoundException, which stops the walk partway through.
      if (f.isDirectory())
      {
        for (File c : f.listFiles())
          delete(c);
        return;
      }
      if (!f.delete())
        throw new FileNotFoundException("Failed to delete file: " + f);
    }

    public void deleteFileExt(String dir,String ext)
    {

             File directory = new File(dir);

     ekstenzija=ext;
             // Only regular files directly in dir are listed, so subfolders are never entered.
             File[] toBeDeleted =  directory.listFiles(new FileFilter()
     {
                 public boolean accept(File theFile)
      {
                     if (theFile.isFile())
      {
                         return (theFile.getName().endsWith(ekstenzija));
                     }
                     return false;
                 }
             });

                 for (File deletableFile : toBeDeleted)
                 {
                     deletableFile.delete();
                 }
    }



        /**
         * Returns 5 if the config file is missing, 55 on an I/O error and 0 otherwise. The entry
         * is appended only if no line contains the text document_root anywhere in it.
         */
        public static int findOrAppend(String f,String path)
        {

                if(proveriFajl(f))
            {
        boolean ima=false;

                 try{
                        BufferedReader bf = new BufferedReader(new FileReader(f));
                        // Look for an existing document_root entry
                        String line;
                        while ((line = bf.readLine()) != null)   {
                                int indexfound=line.indexOf("document_root");
                                  if(indexfound>-1)
                          {
                            ima=true;
                          }
                        }
                        //Close the input stream
                        bf.close();


                                if(!ima)
                                {
                                        FileWriter fstream = new FileWriter(f, true);
                                        BufferedWriter out = new BufferedWriter(fstream);

                                  // Drops the last backslash component of path. For \\scan\\in
                                  // this is \\scan, so the line written is document_root
                                  // C:\\mega_computer\\scan. A path without a backslash gives an
                                  // empty suffix, which points at the root itself.
                                  String p=path.substring(0, Math.max(0, path.lastIndexOf("\\")));

                                 // The leading CRLF puts the entry on its own line even when the
                                 // file does not end with a newline.
                                 out.write("\r\n document_root C:\\mega_computer"+p);
                                 //Close the output stream
                                 out.close();
                                }


                 }catch (IOException e)//Catch exception if any
                 {
                          System.out.println("IO Error Occurred: " + e.toString());
                   return 55;
                 }

                 }
                 else
                      return 5;
            return 0;

        }



    /**
     * Deletes f when it exists and reports nothing back.
     */
    public static void deleteFile(String f)
        {
          File file=new File(f);

      if(file.exists())
                file.delete();


        }



    /**
     * Resets SessionFinished and ImageCounter to 0 before launching, so values left from an
     * earlier scan cannot end the wait early or be counted. Returns 5 if that write fails, 3 if
     * the process cannot start, and otherwise 0 as soon as the poller is running, without waiting
     * for the scan to finish.
     */
    public int skeniraj(String tcfile,String tccomand)
    {
      try
      {
        WinRegistry.writeStringValue (WinRegistry.HKEY_LOCAL_MACHINE, PutanjaTWAIN, "SessionFinished","0",0);
        WinRegistry.writeStringValue (WinRegistry.HKEY_LOCAL_MACHINE, PutanjaTWAIN, "ImageCounter","0",0);
      }
      catch(Exception e)
      {
        System.out.println("ERROR Greska pri upisu kljuceva u registry");
        e.printStackTrace();
        return 5;
      }

      // run splits this whole string on whitespace, so neither tcfile nor tccomand can carry a
      // space inside a single argument.
      int tcReturn=run(" C:\\mega_computer"+tcfile+" "+tccomand);

      if(tcReturn!=0)
        return 3;

       // The poller checks once per second. It is not a daemon thread, so it keeps the JVM alive
       // until Gotovo is set or System.exit is called.
       setInterval interval=new setInterval(1000) ;
        interval.start() ;
        System.out.println("TC-End");

        return 0;
    }


  /**
   * Returns SessionFinished as text, or an empty string if the read throws, which the poller
   * treats as not finished.
   */
  private static String proveraRegistry()
    {
     String ret="" ;

      try
      {
       ret=WinRegistry.readBinValue("\"HKLM\\"+PutanjaTWAIN_2,"SessionFinished");
      }
      catch(Exception e)
      {
      }

      return ret;

    }

  /**
   * Returns ImageCounter as text, or an empty string if the read throws.
   */
  public String proveraImageCounter()
    {
     String ret="" ;

      try
      {
       ret=WinRegistry.readBinValue("\"HKLM\\"+PutanjaTWAIN_2,"ImageCounter");
      }
      catch(Exception e)
      {
      }

      return ret;

    }

  class setInterval extends Thread {
        int pauza ;

     setInterval(int timeInMs){
         pauza=timeInMs ;
         }

     /**
      * Checks the registry before each sleep, so after Gotovo is set the loop ends on the next
      * test, one pause later. An interrupted sleep ends the whole program with exit code 6.
      */
     public void run()
     {
      while(!Gotovo)
      {
          if(proveraRegistry().equals("1"))
         {
          System.out.println("Skeniranje gotovo");
             Gotovo=true;
          }
       try
       {
        Thread.sleep(pauza);
       }
       catch(Exception e)
       {
                System.out.println("ERROR Twain exception in sleep");
               e.printStackTrace();
              System.exit(6);
       }
      }

     }
    }


    /**
     * Builds the command from the executable path followed by the whitespace-split tokens of
     * argString and runs it in the install folder. It starts threads for both output streams and
     * returns 0 right away without waiting for the process, or 1 if starting fails.
     */
    public int run(String argString) {


      try
      {

       System.out.println("TC-Start");

       List<String> cmdList= new ArrayList<String>();

       cmdList.add(PutanjaTWAINCOM_EXE);


       // trim comes first because skeniraj passes a leading space, and splitting that would
       // otherwise give an empty first token.
       String[] splitovan = argString.trim().split("\\s+");

       for(int i = 0; i < splitovan.length; i++)
       {
        System.out.println(splitovan[i]);
        cmdList.add(splitovan[i]);
       }


       System.out.println(argString);

       ProcessBuilder pb = new ProcessBuilder(cmdList);
       pb.directory(new File(Putanja)) ;
       Process proc1= pb.start() ;


       StreamGobbler errorGobbler = new StreamGobbler(proc1.getErrorStream(),"TC-ERROR")  ;
       StreamGobbler outputGobbler = new StreamGobbler(proc1.getInputStream(),"TC-OUTPUT")  ;
       errorGobbler.start() ;
       outputGobbler.start() ;


      }
      catch(Throwable t)
      {
             System.out.println("ERROR " + "Greska pri pokretanju Twain Commander-a! " + PutanjaTWAINCOM_EXE + argString);
             t.printStackTrace() ;
          return 1;
      }



     return 0;

    }



}
