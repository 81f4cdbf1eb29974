package accounts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the program on a file, answers its file choosers and reads the windows it shows. Each
 * test starts and ends with the program's lists empty and its windows closed.
 */
abstract class TestSupport {
	static final String EXAMPLE = "AccountsNow version: 1.2\n"
		+ "Person: name:Alice\n"
		+ "Person: name:Bob\n"
		+ "Person: name:Carol\n"
		+ "Transaction: amount:12.5|purpose:lunch|fromPerson:Bob|toPerson:Alice\n"
		+ "GroupTransaction: amount:30|purpose:taxi|paidBy:Alice\n"
		+ "SubGroupTransaction: amount:20|purpose:tickets|paidBy:Carol|sharedBy:Bob|sharedBy:Carol\n";

	@Before
	@After
	public void reset() throws Exception {
		Person.persons.clear();
		Transaction.transactions.clear();
		GroupTransaction.groupTransactions.clear();
		SubGroupTransaction.subGroupTransactions.clear();
		// All at once on the event thread: disposing from here can hang while that thread stops.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	static File write(String content) throws IOException {
		File file = File.createTempFile("accounts", ".anf");
		file.deleteOnExit();
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** Starts the program the way its users do, with the file as its argument. */
	static void start(String content) throws Exception {
		AccountsExploration.main(new String[] {write(content).getPath()});
	}

	/** Answers the next file chooser that is shown with the file, or cancels it for null. */
	static void answerChooser(File file) {
		Thread answer = new Thread(() -> {
			for (int tries = 0; tries < 200; tries++) {
				JFileChooser chooser = showing(JFileChooser.class);
				if (chooser != null) {
					SwingUtilities.invokeLater(() -> {
						if (file == null)
							chooser.cancelSelection();
						else {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						}
					});
					return;
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		answer.setDaemon(true);
		answer.start();
	}

	/** The text of the showing window with this title, or null when none is shown. */
	static String windowText(String title) {
		for (Window window : Window.getWindows()) {
			String windowTitle = window instanceof Frame ? ((Frame) window).getTitle()
				: window instanceof Dialog ? ((Dialog) window).getTitle() : null;
			if (window.isShowing() && title.equals(windowTitle))
				return find(window, JTextArea.class).getText();
		}
		return null;
	}

	private static <T> T showing(Class<T> type) {
		for (Window window : Window.getWindows()) {
			T found = window.isShowing() ? find(window, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component))
			return type.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
