/*
 * Comparator behind FileUtils.getFileOrderByDate; it prints a line on every comparison, and files
 * with equal timestamps compare as equal.
 */
package rs.mega.jpg2pdf;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first by last-modified time.
 */
public class FileOrderComparator implements Comparator<File>{

		@Override
		public int compare(File o1, File o2) {
			System.out.println("UPoredjuje!!!");
			long date1=o1.lastModified();
			long date2=o2.lastModified();
			
			// Explicit comparisons avoid subtracting longs, whose difference need not fit in an
			// int.
			if(date1<date2) return -1;
			else {
				if(date1>date2) return 1;
				else return 0;
			}
		}

}
