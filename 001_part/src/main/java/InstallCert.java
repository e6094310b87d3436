/*
 * Parses a host and port from the first argument, loads the JVM's trust keystore, and tries a TLS
 * handshake through a trust manager that defers to the default one but keeps the server's chain
 * whenever the default rejects it. A handshake that succeeds means the server is trusted already,
 * so nothing is written. A handshake that fails with a kept chain leads to the first certificate
 * of that chain being stored under the alias host plus "-1" and the keystore being written back.
 * Every failure on the way is caught and printed, so the method never throws.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Makes this machine's JVM trust the upload server's TLS certificate: adds it to the keystore
// that the JVM reads trust from, unless it is trusted already.
public class InstallCert
{
 /**
  * Only url[0] is read; an empty array throws ArrayIndexOutOfBoundsException, which the outer
  * catch prints.
  */
 public static void check(String[] url)
 {
  try
  {
   String host = url[0] ;
   int port = 443 ;
   if (host.contains("://"))
   {
    URL u = new URL(host) ;
    host = u.getHost() ;
    if (u.getPort() != -1)
     port = u.getPort() ;
   }
   else if (host.contains(":"))
   {
    // For "host:8443" the port becomes 8443 and the host "host"; a non-numeric port throws
    // NumberFormatException, which the outer catch prints.
    port = Integer.parseInt(host.substring(host.indexOf(':') + 1)) ;
    host = host.substring(0, host.indexOf(':')) ;
   }

   String security = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator ;
   // This is also the file written at the end, so a javax.net.ssl.trustStore setting redirects
   // both the read and the write.
   File file = new File(System.getProperty("javax.net.ssl.trustStore", security + "jssecacerts")) ;
   char[] password = "changeit".toCharArray() ;
   KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType()) ;
   // When the target file does not exist yet, trust is read from cacerts, so the first store
   // creates the target holding the cacerts entries plus the new one.
   InputStream in = new FileInputStream(file.exists() ? file : new File(security + "cacerts")) ;
   ks.load(in, password) ;
   in.close() ;

   TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()) ;
   tmf.init(ks) ;
   // The first trust manager of the default factory is taken to be an X509TrustManager.
   final X509TrustManager usual = (X509TrustManager) tmf.getTrustManagers()[0] ;
   // This is a one-element array so the anonymous trust manager can set the chain while the
   // captured variable stays final.
   final X509Certificate[][] chain = new X509Certificate[1][] ;
   X509TrustManager saving = new X509TrustManager()
   {
    public X509Certificate[] getAcceptedIssuers() { return usual.getAcceptedIssuers() ; }
    public void checkClientTrusted(X509Certificate[] c, String authType) throws CertificateException { usual.checkClientTrusted(c, authType) ; }
    public void checkServerTrusted(X509Certificate[] c, String authType) throws CertificateException
    {
     try
     {
      usual.checkServerTrusted(c, authType) ;
     }
     catch (CertificateException e)
     {
      // The chain is kept only on rejection and the exception is rethrown, so the handshake still
      // fails and is seen below.
      chain[0] = c ;
      throw e ;
     }
    }
   } ;
   SSLContext context = SSLContext.getInstance("TLS") ;
   context.init(null, new TrustManager[] { saving }, null) ;

   System.out.println("Provera sertifikata " + host + ":" + port + "...") ;
   SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port) ;
   // A 10-second read timeout keeps a server that never answers from hanging the handshake.
   socket.setSoTimeout(10000) ;
   try
   {
    socket.startHandshake() ;
    System.out.println("Sertifikat je vec prihvacen.") ;
    return ;
   }
   catch (SSLException e)
   {
    // If the handshake failed without a kept chain, the cause was not a trust rejection, so it is
    // rethrown to the outer catch.
    if (chain[0] == null)
     throw e ;
   }
   finally
   {
    socket.close() ;
   }

   String alias = host + "-1" ;
   // Only the leaf certificate c[0] is added, so trust is anchored on it directly.
   ks.setCertificateEntry(alias, chain[0][0]) ;
   OutputStream out = new FileOutputStream(file) ;
   ks.store(out, password) ;
   out.close() ;
   System.out.println("Dodat sertifikat " + chain[0][0].getSubjectX500Principal() + " (" + alias + ") u " + file.getAbsolutePath()) ;
  }
  catch (Exception e)
  {
   // Failures only print, so a caller cannot tell success from failure by return or exception.
   System.out.println("ERROR " + "Instalacija sertifikata nije uspela: " + e) ;
   e.printStackTrace() ;
  }
 }
}
