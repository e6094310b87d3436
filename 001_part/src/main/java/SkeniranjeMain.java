/*
 * Runs one action chosen by args[0] and ends the JVM with System.exit, so the exit code is the
 * result the caller reads. Each path argument is appended to the C:\\mega_computer root with no
 * separator added. The -tc branch relies on TCDriver: skeniraj starts the external scan program
 * and a polling thread, then main sleeps until the shared static flag Gotovo turns true before it
 * reads the image count. The -j2p and -pc branches start helper jars as child processes and turn
 * their non-zero exit codes into 8 and 10.
 */
import java.io.File;

public class SkeniranjeMain
{
 public static String linija;

        /**
         * Empties the folder through TCDriver.delete and returns 0, or 9 if anything throws. The
         * folder itself stays. Each new TCDriver reads the registry again and resets the static
         * path fields.
         */
        public static int pripremiFolder(String folder)
        {
                try
                {
                    TCDriver tc=new TCDriver() ;
                    File src = new File(folder);
                    tc.delete(src);
                 return 0;
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                        return 9;
                }
        }
 public static void main(String[] args)
 {
  // Exit code 1 means no option was given.
  if(args.length<1)
  {
   System.out.println("Morate proslediti parametre:\n arg[0]=-c arg[1]='' [za proveru sistema]\n arg[0]=-f arg[1]=folder [za brisanje fajlova u folderu]\n arg[0]=-tc arg[1]=komandna_linija [za twain commander]\n arg[0]=-j2p arg[1]=komandna_linija [za poziv jpg2pdf.jar] \n arg[0]=-pc arg[1]=komandna_linija [za poziv postCopy.jar]") ; //$NON-NLS-1$
   System.exit(1) ;
  }

  try
  {
   String who=args[0] ;
   String commandLine = "" ;
   // The constructor fills the static path fields that proveriSistem and skeniraj read, so it has
   // to run before those calls.
   TCDriver tcClass=new TCDriver() ;

   if(who.equals("-c"))
   {

    commandLine = args[1] ;
          System.out.println("Provera sistema...") ;

    // proveriSistem returns 1 to 5, 0 or 55. The five error codes print a message but leave ext at
    // 11, so any of them exits with 11. Only 0 (success) and 55 (config I/O error) reach the else
    // branch and become the exit code.
    int ext=11 ;

    int testSistema=tcClass.proveriSistem(commandLine) ;


    if(testSistema==1)
     System.out.println("ERROR " + "Nije pronadjen TWAIN COMMANDER") ;
     else if(testSistema==2)
     System.out.println("ERROR " + "Nije pronadjen program za konverziju") ; //$NON-NLS-1$ //$NON-NLS-2$
     else if(testSistema==3)
     System.out.println("ERROR " + "Nije pronadjen program za upload") ; //$NON-NLS-1$ //$NON-NLS-2$
     else if(testSistema==4)
     System.out.println("ERROR " + "Nisu napravljeni direktorijumi za skeniranje") ; //$NON-NLS-1$ //$NON-NLS-2$
     else if(testSistema==5)
     System.out.println("ERROR " + "Nije konfigurisan mongoose") ; //$NON-NLS-1$ //$NON-NLS-2$
     else
     ext=testSistema ;

          System.exit(ext) ;
   }
   else if(who.equals("-f"))
   {
    commandLine = args[1] ;
     System.out.println("Priprema foldera...") ; //$NON-NLS-1$

    // The exit code is whatever pripremiFolder returns: 0 or 9.
    System.exit(pripremiFolder("C:\\mega_computer"+commandLine)) ;
   }
   else if(who.equals("-tc"))
   {
    // komande za twain
    String scanfile = args[1] ;
    String scanparam = args[2] ;
    String PDFfile = args[3] ;
    String status = args[4] ;
    String folder = args[5] ;

    // With status new, a PDF that already exists in the target folder stops the run with exit code
    // 12 before anything is deleted. Otherwise the folder is emptied. Status overwrite always
    // empties it. Any other status scans into the folder as it is.
    if(status.equals("new") && tcClass.proveriFajl("C:\\mega_computer"+folder+"\\"+PDFfile)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    {
     System.exit(12) ;
    }
    if(status.equals("new") && ! tcClass.proveriFajl("C:\\mega_computer"+folder+"\\"+PDFfile)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    {
     pripremiFolder("C:\\mega_computer"+folder) ; //$NON-NLS-1$
    }

    if(status.equals("overwrite")) //$NON-NLS-1$
    {
     pripremiFolder("C:\\mega_computer"+folder) ; //$NON-NLS-1$
    }

    // Returns 0 once the scan process and the polling thread have started, 5 if the registry reset
    // failed, or 3 if the process could not be launched. Any non-zero value becomes the exit code
    // directly.
    int izlaz = tcClass.skeniraj(scanfile,scanparam) ;

    if(izlaz==0)
    {
     // Waits in 1.5 s steps on the static Gotovo flag. Only the polling thread sets it, when
     // SessionFinished reads 1, so without that value this loop does not end.
     while (true)
     {
      if(tcClass.Gotovo)
       break ;
      Thread.sleep(1500) ;
     }

     // The counter comes back as text. "0" means nothing was scanned and gives exit code 7. An
     // empty string from a failed read does not match, so izlaz stays 0.
     String imageCounter = tcClass.proveraImageCounter() ;
     if(imageCounter.equals("0"))
     {
      izlaz = 7 ;
     }

     System.out.println("Skenirano ukupno: "+imageCounter);

    }
    System.exit(izlaz) ;

   }
         else if(who.equals("-j2p")) //$NON-NLS-1$
   {

    String cmd= args[1] ;
    String path= args[2] ;
    String cmd2= args[3] ;
    String path2= args[4] ;

    try
    {


     System.out.println("Konverzija u pdf...") ; //$NON-NLS-1$

     // Both paths get the root prefix and are wrapped in quotes. The -Xms and -Xmx options size
     // the child JVM.
     String jarExec = "java  -Xms256m -Xmx512m -jar " + "\"C:\\mega_computer\\jpg2pdf.jar\"" +  " "  +cmd+" "+"\""+"C:\\mega_computer"+path+"\""+" "+ cmd2+" "+"\""+"C:\\mega_computer"+path2+"\""+" "  ;

     System.out.println(jarExec) ;

     Process proc1 = Runtime.getRuntime().exec(jarExec) ;



     // Only the error gobbler is started as a thread. The output gobbler is read through getStr
     // before waitFor, and its text goes into the failure message.
     StreamGobbler errorGobbler1 = new StreamGobbler(proc1.getErrorStream(),"J2P-ERROR")  ;
     errorGobbler1.start() ;
     StreamGobbler outputGobbler1 = new StreamGobbler(proc1.getInputStream(),"")  ;
     String outStr = outputGobbler1.getStr() ;

     int exitVal1 = proc1.waitFor() ;
     // A jar exit code of 0 ends this program with 0. Any other code is printed with the captured
     // output and exits with 8, and so does any throwable below.
     if (exitVal1 == 0)
     {
      System.out.println("Konverzija u pdf gotova.") ; //$NON-NLS-1$
      System.exit(exitVal1) ;
     }
     else
     {
         System.out.println("ERROR "  + "Konverzija u pdf nije uspela. Kod: " + exitVal1 +" msg " + outStr) ; //$NON-NLS-1$ //$NON-NLS-2$
       System.exit(8) ;
     }
    }
    catch (Throwable t)
    {
     t.printStackTrace() ;
     System.exit(8) ;
    }


   }
   else if(who.equals("-pc")) //$NON-NLS-1$
   {
    String cmd= args[1] ;
    String path= args[2] ;
    String cmd2= args[3] ;
    try
    {

       // A missing source path exits with 13 before the upload jar is started.
       if(!tcClass.proveriFajl("C:\\mega_computer"+path)) //$NON-NLS-1$
       {
        System.exit(13) ;
       }

     System.out.println("Prebacivanje na server u toku...") ; //$NON-NLS-1$

     // Only path gets the root prefix and quotes. cmd and cmd2 are appended unchanged.
     String jarExec = "java  -Xms256m -Xmx512m -jar " + "\"C:\\mega_computer\\postCopy.jar\"" +  " "  +cmd + " " + "\""+"C:\\mega_computer"+path+"\"" +" "+ cmd2   ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

     System.out.println(jarExec) ;

     Process proc1 = Runtime.getRuntime().exec(jarExec) ;

     StreamGobbler errorGobbler1 = new StreamGobbler(proc1.getErrorStream(),"PC-ERROR")  ; //$NON-NLS-1$
     errorGobbler1.start() ;
     StreamGobbler outputGobbler1 = new StreamGobbler(proc1.getInputStream(),"")  ; //$NON-NLS-1$
     String outStr = outputGobbler1.getStr() ;

     int exitVal1 = proc1.waitFor() ;
     if (exitVal1 == 0)
     {
      System.out.println("Prebacivanje na server gotovo.") ; //$NON-NLS-1$
      System.exit(exitVal1) ;
     }
     else
     {
         System.out.println("ERROR "  + "Prebacivanje na server nije uspelo. Kod : " + exitVal1 +" msg " + outStr) ; //$NON-NLS-1$ //$NON-NLS-2$
       System.exit(10) ;
     }
    }
    catch (Throwable t)
    {
     t.printStackTrace() ;
     System.exit(10) ;
    }
   }
   else if(who.equals("-del")) //$NON-NLS-1$
   {
    String path= args[1] ;
    String ext= args[2] ;
    try
    {
     System.out.println("Brisanje fajlova u toku...") ; //$NON-NLS-1$
     // Removes only regular files directly inside the folder whose names end with ext. It exits
     // with 0 on success and 9 on any throwable.
     tcClass.deleteFileExt("C:\\mega_computer"+path,ext);  //$NON-NLS-1$
     System.out.println("Brisanje fajlova uspesno") ; //$NON-NLS-1$
     System.exit(0) ;
    }
    catch (Throwable t)
    {
     t.printStackTrace() ;
     System.exit(9) ;
    }
   }
   else if(who.equals("-usr")) //$NON-NLS-1$
   {
    try
    {
     // Prints the user home directory and exits with 0.
     System.out.println(System.getProperty("user.home")) ; //$NON-NLS-1$
     System.exit(0) ;
    }
    catch (Throwable t)
    {
     t.printStackTrace() ;
    }
   }
   else if(who.equals("-cert")) //$NON-NLS-1$
   {
    try
    {
     // InstallCert.check takes an argument array, and only the URL from args[1] is passed in it.
     String[] url = new String[1] ;
     url[0]=args[1] ;
     InstallCert.check(url) ;
    }
    catch (Throwable t)
    {
     t.printStackTrace() ;
    }
   }
   else
   {
    // An unknown option exits with 2.
    System.out.println("ERROR " + "Nepoznat poziv " + who ) ; //$NON-NLS-1$ //$NON-NLS-2$
    System.exit(2) ;
   }
  }
  catch(Throwable t)
  {
   // Throwables that reach here, such as a missing args entry, are only printed, and main then
   // returns without System.exit.
   t.printStackTrace() ;
  }


 }
}
