/*
 * Runs the shared TestSupport checks against version 1.1's Transaction with version 1.2's other
 * classes. Loading the 1.2 EXAMPLE prints a version warning to standard output, which the first
 * test captures by swapping System.out. Saving writes the same content under a 1.1 header. The
 * other tests check that a missing file or a cancelled chooser starts empty, and that
 * consolidation and removal still work.
 */
package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** Version 1.1's Transaction in front of version 1.2's other classes. */
public class TransactionV11Test extends TestSupport {
	@Test
	public void readsOtherVersionWithWarningAndSavesItAsOwn() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Auto-flush makes the warning reach the buffer at once, and the finally block restores
		// the console even if start throws.
		System.setOut(new PrintStream(out, true));
		try {
			start(EXAMPLE);
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().contains(
			"Warning: Reading incompatible version of AccountsNow file; need version: 1.1\n"));
		File saved = write("");
		answerChooser(saved);
		Transaction.actionSaveAs();
		assertEquals(EXAMPLE.replace("version: 1.2", "version: 1.1"), Files.readString(saved.toPath()));
		answerChooser(new File("/dev/full"));
		Transaction.actionSaveAs();
		assertEquals("Unable to save the specified file: /dev/full", windowText("Message"));
	}

	@Test
	public void unreadableFileOrCancelStartsEmpty() throws Exception {
		File missing = new File("no-such-dir/missing.anf").getAbsoluteFile();
		AccountsExploration.main(new String[] {missing.getPath()});
		assertEquals("Unable to open the specified file: " + missing.getPath(), windowText("Message"));
		answerChooser(null);
		AccountsExploration.main(new String[0]);
		assertEquals(0, Person.persons.size());
	}

	@Test
	public void consolidatesAndRemoves() throws Exception {
		start(EXAMPLE);
		Transaction.actionConsolidate();
		assertTrue(windowText("Consolidated Transactions").contains("FINAL CONSOLIDATION:\n" + "=".repeat(92)
			+ "\n1. Transaction: Amount $32.50: Bob owes Alice for Consolidated amount\n"));
		((Transaction) Transaction.transactions.get(0)).actionRemoveTransaction();
		assertEquals(0, Transaction.transactions.size());
		// The example is loaded again so that remove-all has a transaction to clear.
		start(EXAMPLE);
		Transaction.actionRemoveAllTransactions();
		assertEquals(0, Transaction.transactions.size());
	}
}
