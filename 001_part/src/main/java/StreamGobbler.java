import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Reads a child process's stream: started, it echoes each line prefixed by its type;
// getStr() reads the stream to its end and returns the text.
public class StreamGobbler extends Thread
{
 private final InputStream is ;
 private final String type ;

 public StreamGobbler(InputStream is, String type)
 {
  this.is = is ;
  this.type = type ;
 }

 public void run()
 {
  try
  {
   BufferedReader br = new BufferedReader(new InputStreamReader(is)) ;
   String line ;
   while ((line = br.readLine()) != null)
    System.out.println(type + ">" + line) ;
  }
  catch (IOException e)
  {
   e.printStackTrace() ;
  }
 }

 public String getStr() throws IOException
 {
  StringBuilder sb = new StringBuilder() ;
  BufferedReader br = new BufferedReader(new InputStreamReader(is)) ;
  String line ;
  while ((line = br.readLine()) != null)
   sb.append(line).append("\n") ;
  return sb.toString() ;
 }
}
