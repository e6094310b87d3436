/*
 * Builds PDFs with the com.lowagie iText classes and sends byte arrays to a server as multipart
 * HTTP POST. Single-file and directory conversion both open a Document on an OutputStream supplied
 * by the caller, add images scaled by getScaleKoef, and close the document. TIFF files add one
 * page per frame through addTiff2Pdf; other files are loaded with Image.getInstance. Directory
 * entries are processed in last-modified order from getFileOrderByDate. A failure on one image is
 * printed and skipped, while a failed writer setup or upload ends the process.
 */
package rs.mega.jpg2pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.codec.TiffImage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class FileUtils {

	/**
	 * 
	 * @param niz
	 */
	public static void postFileToUrl(byte[] niz,String fileName,String urlToPost) {
		
		// Posts niz as one part of a multipart/form-data body (field "filename", file name
		// fileName), then prints each line of the server reply; any error exits with status -10.
		HttpURLConnection conn = null;
        DataOutputStream dos = null;
		int maxBufferSize = 10*1024*1024;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
       
		InputStream inputStream = null; 
		System.out.println("-o FileName: "+fileName);
		try {
			inputStream = new ByteArrayInputStream(niz);
			//KREIRATI CEI HTPP KONEKSIJU .
			
			URL url = new URL(urlToPost);
			conn = (HttpURLConnection)url.openConnection();
		
			//definisati sve ostale parametre
			  conn.setDoOutput(true);
			  conn.setRequestMethod("POST");
			  
			  conn.setRequestProperty("Keep-Alive", "300");
              conn.setRequestProperty("Connection", "keep-alive");
              conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
        
              //POSTOVANJE NA URL
            
              dos = new DataOutputStream(conn.getOutputStream());

    			// The opening delimiter is "--" plus the boundary; the closing one written after
    			// the data adds a trailing "--".
    			dos.writeBytes(twoHyphens + boundary + lineEnd);
    			dos.writeBytes("Content-Disposition: form-data; name=\"filename\"; filename=\"" + fileName +"\"" + lineEnd);
    			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
    			
    			dos.writeBytes(lineEnd);
    			// create a buffer of maximum size

    			int bytesAvailable = inputStream.available();

    			// On a ByteArrayInputStream, available() is the count of unread bytes, so a 25 MiB
    			// array is sent in chunks of 10, 10 and 5 MiB.
    			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
    			byte[] buffer = new byte[bufferSize];

    			// read file and write it into form...
    			int bytesRead = inputStream.read(buffer, 0, bufferSize);

    			// The loop ends once the stream is drained: the read returns -1 or 0, and an empty
    			// niz never enters it.
    			while (bytesRead > 0) {

			      	dos.write(buffer, 0, bufferSize);
					bytesAvailable = inputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = inputStream.read(buffer, 0, bufferSize);

		        }

                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

   
                // close streams
                inputStream.close();
			
                // The body must be complete before getInputStream is called to read the server's
                // response.
                dos.flush();
                dos.close();
                
                //dobijanje odgovora od servera  
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String decodedString;
                while ((decodedString = in.readLine()) != null) {
                    System.out.println(decodedString);
                }
                in.close();
			  
		}catch(Exception e) {
			System.out.println("Error: Sending file to the server failed!");
			e.printStackTrace();
			System.exit(-10);
		}
		
	}
	//KONVERTUJ JPG U PDF I DOBIJ ISTO To
	public static void convertJpgToPDF(String inputFile,OutputStream out) {
		// Writes a single image, or every frame of a TIFF, into a new PDF on out; errors are only
		// printed, and close still runs.
		Document document = new Document();
	    // Arguments are left, right, top and bottom, in points.
	    document.setMargins(3, 3, 1, 1);
		try {
		      PdfWriter writer=PdfWriter.getInstance(document, out);
		      writer.setMarginMirroring(true);  
		      document.open();
		      
		      // A substring test on the whole path, so ".tiff" names, or any path containing
		      // ".tif", take the TIFF branch.
		      if(inputFile.contains(".tif")) {
		    	  addTiff2Pdf(inputFile, document);
		      } else { //za jpg image
		    	  Image jpg =Image.getInstance(inputFile);
		    	  int percent = getScaleKoef(jpg,document);
		    	  jpg.scalePercent(percent);
		    	  document.add(jpg);
		      }
		      
		      
		    } catch (DocumentException de) {
		      System.err.println(de.getMessage());
		    } catch (IOException ioe) {
		      System.err.println(ioe.getMessage());
		    }
		    document.close();
	}
	/**
	 * Returns a scalePercent value of 105 times the smaller of two ratios: page width minus 30
	 * over image width, and page height minus 40 over image height. For a 1000x1000 image on a
	 * 595x842 page, the ratios are 0.565 and 0.802, so the result is (int)(0.565*105) = 59.
	 */
	public static int getScaleKoef(Image jpg,Document document) {
		int percent=100;
		Rectangle r=document.getPageSize();
		float height=jpg.getPlainHeight();
		float width=jpg.getPlainWidth();
		
		 float widthRatio=((r.getWidth()-30)/width);
		 float heightRatio=((r.getHeight()-40)/height);
		 if(widthRatio<heightRatio) {
			 percent=(int)(widthRatio*105);
		 }else {
			 percent=(int)(heightRatio*105);
		 }
		return percent;
	}
	/**
	 * Adds every frame of a multi-page TIFF as its own scaled page; any exception is printed and
	 * the file is skipped.
	 */
	public static void addTiff2Pdf(String inputFile,Document document) {
	    
		try {
			 RandomAccessFileOrArray ra=new RandomAccessFileOrArray(inputFile);
			 int comps=TiffImage.getNumberOfPages(ra);
             for (int c = 0; c < comps; ++c) {
               // TiffImage pages are numbered from 1, hence c + 1; null frames are skipped.
               Image img = TiffImage.getTiffImage(ra, c + 1);
               if(img!=null) {
            	   int percentTiff = getScaleKoef(img,document);
                   img.scalePercent(percentTiff);
                   document.add(img);
                   document.newPage();
               }
              
             }
             ra.close();
		}catch(Exception e) {
			System.out.println("File "+inputFile+" can not be added to pdf!");
			e.printStackTrace();
		}
	}
	/**
	 * Adds one image and starts a new page after it, so the next file begins on a fresh page; on
	 * failure the file is skipped.
	 */
	public static void addJpg2Pdf(String inputFile,Document document) {
		    
			try {
				Image jpg = Image.getInstance(inputFile);
  	    	
	      		 int percent = getScaleKoef(jpg,document);
	      		 jpg.scalePercent(percent);
	      		 document.add(jpg);
	      		 document.newPage();
			}catch(Exception e) {
				System.out.println("File "+inputFile+" can not be added to pdf!");
				e.printStackTrace();
			}
	}
	 
	/**
	 * Converts every regular file in dir, oldest first, into one PDF on out; an error while
	 * setting up the writer exits with status -2.
	 */
	public static void convertDIRJpgToPDF(String dir,OutputStream out) {
		  
		  File[] strFilesDirs=getFileOrderByDate(new File(dir));
		  
		  Document document = new Document();
		  document.setMargins(1, 1, 1, 1);
		  System.out.println("page size"+document.getPageSize());
				  
		
		
		  try {
			  //za svaki fajl u direktorijumu proveri da li mu je pravo!
		       PdfWriter writer=PdfWriter.getInstance(document, out);
		       writer.setMarginMirroring(true);  
		       document.open();
			  
		       
		       for(int i=0;i<strFilesDirs.length;i++) {
				  
				  // Subdirectories are skipped; only regular files are converted.
				  try { if(strFilesDirs[i].isFile()) {
				  			System.out.println("File: "+strFilesDirs[i]+" ("+strFilesDirs[i].length()+")");
				  			String inputFile="";
				  			  if(strFilesDirs[i].getName().contains(".tif")) {
					    	  		addTiff2Pdf(strFilesDirs[i].getAbsolutePath(), document);
					    	  		//dodaj na pdf
					    	  } else { 
					    		   inputFile= strFilesDirs[i].getAbsolutePath();
							        addJpg2Pdf(inputFile, document);
							    	}
				  			}
				  }catch (Exception e) {
					System.out.println("Greska prilikom konvertovanja file-a");
					e.printStackTrace();
					
				}
				  
		       
			  }
			  
			 
			  		      
	    } catch (Exception e) {
	      e.printStackTrace();
	      System.exit(-2);
	    }
	    document.close();

	}
  
	/**
	 * Reads a file into an array sized from File.length() cast to int, one byte per read() call.
	 */
	public static byte[] loadFileIntoByteArray(String filePath) throws IOException{
		//ucitati fajl u niz bajtova
		InputStream 	inputStream=new FileInputStream(filePath);
		BufferedInputStream binStream = new BufferedInputStream(inputStream);
		File f1 = new File(filePath);
		int fileSize  = (int)f1.length() ;
		int b=-1;
		int i=0;
		
		
		byte[] niz=new byte[fileSize];
		
		while( (b = binStream.read()) !=-1){
			
			byte [] nizint=intToByteArray(b);
		
			// All four writes go to the same slot niz[i], so the last one, (byte)b, is what
			// remains: the byte that was read.
			for(int r=0;r<4;r++) {
					niz[i]=nizint[r];
			}
			i++;
			
		}
		binStream.close();
		return niz;
		
	}
	
	/**
	 * Big-endian split of an int, so 300 gives {0, 0, 1, 44}.
	 */
	public static final byte[] intToByteArray(int value) {
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}
	
	
	/**
	 * Arrays.sort on objects is stable, so files with equal timestamps keep the order listFiles
	 * returned them in.
	 */
	public static File[] getFileOrderByDate(File dir) {
		File[] allFiles=dir.listFiles();
		
		System.out.println("Sortira");
		Arrays.sort(allFiles, new FileOrderComparator());
		
		return allFiles;	
	}
	
	
	
	/**
	 * Prints the current directory's names as listed, then again in modification order, for
	 * checking getFileOrderByDate by hand.
	 */
	public static void main(String[] args) {
		File dir=new File(".");
		File[] files=dir.listFiles();
		for(int i=0;i<files.length;i++) {
			System.out.println(files[i].getName());
		}
		
		System.out.println("*********************************");
		File[] sortFiles=getFileOrderByDate(dir);
		for(int i=0;i<files.length;i++) {
			System.out.println(sortFiles[i].getName());
		}
		
		
		
	}
	
	
	
}
