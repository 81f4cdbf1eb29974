package accounts;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ANFFileFilter extends FileFilter {
	// Accept all directories and AccountsNow (.anf) files
	public boolean accept(File f) {
		String fname = f.getName();
		// Case-insensitive, so both "x.anf" and "X.ANF" are accepted.
		return  fname.toLowerCase().endsWith(".anf") ||
		f.isDirectory(); // necessary to get directories
	}

	// The description of this filter
	public String getDescription() {
		return "AccountsNow File (*.ANF)";
	}
}
