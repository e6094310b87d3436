// Reads and writes the Windows registry through Windows' own reg.exe.
public class WinRegistry
{
 /**
  * This is the root in the short form reg.exe takes, joined to keys by quote.
  */
 public static final String HKEY_LOCAL_MACHINE = "HKLM" ;

 // key without its trailing backslash, quoted for the command line
 private static String quote(String hkey, String key)
 {
  String k = hkey + "\\" + key ;
  // Trailing backslashes are dropped, e.g. "HKLM" and "Software\X\" give "HKLM\Software\X".
  while (k.endsWith("\\"))
   k = k.substring(0, k.length() - 1) ;
  return "\"" + k + "\"" ;
 }

 /**
  * wow64 is not used; the value comes from reg query.
  */
 public static String readString(String hkey, String key, String valueName, int wow64) throws Exception
 {
  return readBinValue(quote(hkey, key), valueName) ;
 }

 // quotedKey as reg.exe takes it: "HKLM\..."
 public static String readBinValue(String quotedKey, String valueName) throws Exception
 {
  Process p = Runtime.getRuntime().exec("reg query " + quotedKey + " /v " + valueName) ;
  // All output is read before waitFor so the child cannot block on a full pipe.
  String out = new StreamGobbler(p.getInputStream(), "").getStr() ;
  p.waitFor() ;
  for (String line : out.split("\n"))
  {
   // A line such as "Name REG_SZ some text" splits into at most three parts, so spaces in the data
   // survive.
   String[] parts = line.trim().split("\\s+", 3) ;
   if (parts.length > 1 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_"))
    return parts.length > 2 ? parts[2] : "" ;
  }
  // Null is returned when no line names the value with a REG_ type.
  return null ;
 }

 public static void writeStringValue(String hkey, String key, String valueName, String value, int wow64) throws Exception
 {
  Process p = Runtime.getRuntime().exec("reg add " + quote(hkey, key) + " /v " + valueName + " /t REG_SZ /d \"" + value + "\" /f") ;
  String out = new StreamGobbler(p.getInputStream(), "").getStr() ;
  int rc = p.waitFor() ;
  // A nonzero exit code becomes an exception carrying the code and reg's output.
  if (rc != 0)
   throw new Exception("reg add " + key + " " + valueName + ": " + rc + " " + out) ;
 }
}
