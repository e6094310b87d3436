/*
 * Manual driver that uploads nineteen fixed scanned TIFF files by launching postCopy.jar once for
 * each. Source paths in fps and upload names in fns are paired by index, so the i-th file is
 * posted as "(i+1).tif". The target URL comes from the urlToPost system property, with a built-in
 * default as fallback. Each upload runs in its own child process, which this program neither waits
 * for nor reads output from.
 */
package rs.mega.jpg2pdf;

import java.io.IOException;
import java.util.ArrayList;

public class Test {

	public static void main(String[] args) {
		String filePath=null,fileName=null;
		// Can be overridden with -DurlToPost=... on the java command line.
		String urlToPost=System.getProperty("urlToPost", "http://203.0.113.10:8888/ocruj.cfm?fld=20110607014111828&lang=hrv");
		ArrayList<String> fps=new ArrayList<String>();
		ArrayList<String> fns=new ArrayList<String>();
		
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280101.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280102.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280103.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280104.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280105.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280106.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280107.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280108.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\201106070141118280109.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801010.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801011.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801012.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801013.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801014.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801015.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801016.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801017.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801018.tif");
		fps.add("C:\\TEMPScan\\TempImage\\20110607014111828\\2011060701411182801019.tif");
		
		fns.add("1.tif");
		fns.add("2.tif");
		fns.add("3.tif");
		fns.add("4.tif");
		fns.add("5.tif");
		fns.add("6.tif");
		fns.add("7.tif");
		fns.add("8.tif");
		fns.add("9.tif");
		fns.add("10.tif");
		fns.add("11.tif");
		fns.add("12.tif");
		fns.add("13.tif");
		fns.add("14.tif");
		fns.add("15.tif");
		fns.add("16.tif");
		fns.add("17.tif");
		fns.add("18.tif");
		fns.add("19.tif");
		
		// The bound must match the size of both lists; adding a file means adding a path, a name,
		// and raising this count.
		for(int i=0;i<19;i++) {
			 filePath=fps.get(i);
			 fileName=fns.get(i);
			System.out.println("filePath : " +filePath);
			System.out.println("fileName : " +fileName);
			
			try {
				// exec splits the command on whitespace, so paths with spaces become separate
				// arguments and the trailing newline is dropped. Processes are started without
				// waiting, so uploads may overlap. postCopy.jar is looked up in the working
				// directory.
				Runtime.getRuntime().exec("java -jar postCopy.jar -f "+filePath+" -o "+fileName+" -u "+urlToPost+"\n");
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("error");
			}
			
		}
		System.out.println("zavrsio");
		
	}
}
