/*
 * Command-line uploader that posts one file's raw bytes, without conversion, to a URL under a
 * given name, taking -f, -o and -u in that fixed order. Exit status is 0 on success, -1 for bad
 * arguments, -10 for a failed upload, and -2 for other errors such as an unreadable file.
 */
package rs.mega.jpg2pdf;

public class postCopy {
	
	public static void wrongParametar(int n) {
		System.out.println("Wrong parametar..\n");
		System.out.println("Usage: java -jar postCopy -f filePath  -o fileName -u outputFileUrl\n");
		System.exit(n);
	}
	
	public static void main(String[] args) {
		
		
		String filePath=null,fileName=null,urlToPost=null;
		try{
			if(args.length!=6) {
				wrongParametar(-1);
			}
			
			if(args[0].equals("-f")) {
				 filePath=args[1];
			}	
			else{ wrongParametar(-1);}
			
			if(args[2].equals("-o")){
				fileName=args[3];
			}else{
				wrongParametar(-1);
			}
			
			if(args[4].equals("-u")) {
				urlToPost=args[5];
			}
			else 
				{ 
					wrongParametar(-1);
				}
			byte[] niz=FileUtils.loadFileIntoByteArray(filePath);
			FileUtils.postFileToUrl(niz, fileName, urlToPost);
			
			System.out.println("Program ended successfully....");
			System.exit(0);
			
		}catch(Exception e) {
			System.out.println("Unkonw error");
			e.printStackTrace();
			System.exit(-2);
		}
	
		 
		
	}
}
