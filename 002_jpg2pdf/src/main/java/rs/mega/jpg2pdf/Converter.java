/*
 * Command-line entry point that turns one image file or a whole directory of images into a single
 * PDF, then writes it to a local path or uploads it to a URL. Exactly six arguments are accepted,
 * in a fixed order: an input flag and its value, then -o and a name, then an output flag and its
 * value. All arguments are checked first, and any failure ends the process through wrongParametar.
 * After that, exactly one of four input/output branches runs and hands the work to FileUtils. Exit
 * status is 0 on success, -1 for bad flags, -2 for a missing input file or malformed URL, and -20
 * for any other exception.
 */
package rs.mega.jpg2pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class Converter {
	

	/**
	 * Prints usage and ends the JVM with status n, so no caller continues past this call with
	 * unset values.
	 */
	public static void wrongParametar(int n) {
		System.out.println("Wrong parametar..\n");
		System.out.println("Usage: java -jar jpg2pdf [-f filePath | -d directoryPath] -o outputFileName [-p outputFilePath | -u outputFileUrl]\n");
		System.exit(n);
	}
	
	public static void main(String[] args) {
		try {
			File inputFile = null;
			File outputFile = null;
			String outputFileName=null,outputFilePath=null;
			URL outputUrl=null;
			String urlToUpload=null;
			String inputDir=null;	
			
			// Checked before any index is read, so positions 0 to 5 below always exist.
			if(args.length!=6) {
				wrongParametar(-1);
			}
			
			
			if(args[0].equals("-f")) {
				inputFile=new File(args[1]);
				if(!inputFile.exists()) {
					System.out.println("Wrong parametar!.\n");
					System.out.println("Input file: "+inputFile+" doesn't exists!");
					System.exit(-2);
				}
			}
			else{
				// A directory input is not checked here; a missing directory only fails later
				// inside FileUtils.
				if(args[0].equals("-d")) {
					//proveriti if direktorijum postoji.
					inputDir=args[1];
				}
				else {
					wrongParametar(-1);
				}
			}
			
			
			if(args[2].equals("-o")){
				outputFileName=args[3];
			}else{
				wrongParametar(-1);
			}
			
			if(args[4].equals("-u")) {
				try {
					// outputUrl is used only to reject malformed URLs; the raw string in
					// urlToUpload is what gets posted.
					outputUrl=new URL(args[5]);
					urlToUpload = args[5];
				}catch(Exception e) {
					System.out.println(args[5]+" not valid parametar\n");
					System.out.println(e.getMessage());
					wrongParametar(-2);
				}
			}
			else if(args[4].equals("-p")) {
				outputFilePath=args[5];
				// The -p directory and the -o name are joined with a forward slash, so "out" and
				// "a.pdf" give "out/a.pdf".
				outputFile=new File(outputFilePath+"/"+outputFileName);
			}
			else {
				wrongParametar(-1);
			}
			//PROVERITI DA LI JE SVE OK I POZIVI KONVERZIJU!
			if(args[0].equals("-f") &&args[4].equals("-p")){
			       FileOutputStream out=new FileOutputStream(outputFile.getAbsolutePath());
			       FileUtils.convertJpgToPDF(inputFile.getAbsolutePath(), out);
			}
			
			//onda je sigurno u pitanju kovertovanje u byteincputstream i upload na url
			if(args[0].equals("-f") &&args[4].equals("-u")){
				// For upload, the whole PDF is first built in memory and then sent as one
				// multipart request whose file name is the -o value.
				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				FileUtils.convertJpgToPDF(inputFile.getAbsolutePath(), bos);
				byte [] bytes=bos.toByteArray();
				
				
				System.out.println("FileName: "+outputFileName);
				System.out.println("URLTOupload"+urlToUpload);
				//POSTOVATI FAJL!!!
				FileUtils.postFileToUrl(bytes, outputFileName,urlToUpload);
			}
			
			
			if(args[0].equals("-d") &&args[4].equals("-p")){
			       FileOutputStream out=new FileOutputStream(outputFile.getAbsolutePath());
			       // Passes the raw directory argument, which FileUtils lists and sorts by
			       // modification time.
			       FileUtils.convertDIRJpgToPDF(args[1], out);
		     		       
			}
			
			if(args[0].equals("-d") &&args[4].equals("-u")){
		      
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					FileUtils.convertDIRJpgToPDF(args[1], bos);
						
					byte [] bytes=bos.toByteArray();
					
					
					System.out.println("FileName: "+outputFileName);
					System.out.println("URLTOupload"+urlToUpload);
					//POSTOVATI FAJL!!!
					FileUtils.postFileToUrl(bytes, outputFileName,urlToUpload);
				}
			
			System.out.println("Program ended successfully....");
			System.exit(0);
		}catch(Exception e) {
			// Catches anything not handled above, including exceptions raised while a directory is
			// listed or converted.
			e.printStackTrace();
			System.out.println("Unknown error");
			System.exit(-20);
		}
		
		
	}
	
	

}
