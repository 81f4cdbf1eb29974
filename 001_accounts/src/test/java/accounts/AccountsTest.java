/*
 * Tests drive the accounts program through its static lists and static actions, launching it
 * through TestSupport either on the EXAMPLE file or on an empty one. Each test then builds persons
 * and transactions with the exploration's createInstance and checks titles, list contents, saved
 * text and the text of the windows the program shows. The lists are static and shared, so every
 * check reads the state left by the earlier calls in the same test. TestSupport's reset empties
 * them and closes windows before and after each test.
 */
package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.nakedobjects.object.NakedObject;

public class AccountsTest extends TestSupport {
	/**
	 * Assigned only in persons, so any test that calls owes or createInstance must call persons
	 * first.
	 */
	private AccountsExploration exp;

	/**
	 * The program's lists are raw, so each element is cast to NakedObject to reach its title.
	 */
	private static String title(List list, int i) {
		return ((NakedObject) list.get(i)).title().toString();
	}

	/** Starts empty and adds the persons named, as New Person and its name field do. */
	private Person[] persons(String... names) throws Exception {
		// Launches main on an empty file, and only then reads the exploration's self, which the
		// launch supplies.
		start("");
		exp = AccountsExploration.self;
		Person[] made = new Person[names.length];
		for (int i = 0; i < names.length; i++) {
			// Created instances appear in Person.persons, which the removal test compares against
			// the returned array.
			made[i] = (Person) exp.createInstance(Person.class);
			made[i].getName().setValue(names[i]);
		}
		return made;
	}

	private Transaction owes(Person from, Person to, String amount) {
		Transaction tran = (Transaction) exp.createInstance(Transaction.class);
		tran.getAmount().setValue(amount);
		// The purpose is always set to "x", so titles end "for x", as the removed-person message
		// expects.
		tran.getPurpose().setValue("x");
		tran.setFromPerson(from);
		tran.setToPerson(to);
		return tran;
	}

	/** What the save method writes. */
	private static String written(Consumer<PrintWriter> save) {
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		save.accept(pw);
		pw.flush();
		return out.toString();
	}

	@Test
	public void startsWithFileArgument() throws Exception {
		// The example's amounts are shown with two decimals, so 12.5 is titled $12.50 and 30 is
		// titled $30.00.
		start(EXAMPLE);
		assertEquals("Bob", title(Person.persons, 1));
		assertEquals("Transaction: Amount $12.50: Bob owes Alice for lunch", title(Transaction.transactions, 0));
		assertEquals("Group Transaction: Amount $30.00 for taxi paid by Alice [shared by everyone]",
			title(GroupTransaction.groupTransactions, 0));
		assertEquals("Sub Group Transaction: Amount $20.00 for tickets paid by Carol [shared by Bob, Carol]",
			title(SubGroupTransaction.subGroupTransactions, 0));
	}

	@Test
	public void startsWithChosenFileOrEmptyOnCancel() throws Exception {
		// The answer is armed before main because main blocks on the chooser it shows when it has
		// no argument; the helper polls in the background until the chooser appears.
		answerChooser(write(EXAMPLE));
		AccountsExploration.main(new String[0]);
		assertEquals(3, Person.persons.size());
		// The lists are cleared between launches so the empty start is not counted on top of the
		// three persons already loaded.
		reset();
		answerChooser(null);
		AccountsExploration.main(new String[0]);
		assertEquals(0, Person.persons.size());
	}

	@Test
	public void unreadableFileShowsMessageAndStartsEmpty() throws Exception {
		// The path is made absolute because the message repeats it and the test compares it with
		// getPath.
		File missing = new File("no-such-dir/missing.anf").getAbsoluteFile();
		AccountsExploration.main(new String[] {missing.getPath()});
		assertEquals("Unable to open the specified file: " + missing.getPath(), windowText("Message"));
		assertEquals(0, Person.persons.size());
	}

	@Test
	public void personsAreNamedAndRemoved() throws Exception {
		Person[] p = persons("Ann", "Ben", "Cy");
		assertEquals("Ann", p[0].title().toString());
		p[0].actionRemovePerson();
		assertEquals(List.of(p[1], p[2]), Person.persons);
		assertNull(Person.findPerson("Ann"));
		Person.actionRemoveAllPersons();
		assertEquals(0, Person.persons.size());
	}

	@Test
	public void transactionsAreTitledAndRemoved() throws Exception {
		Person[] p = persons("A", "B");
		Transaction tran = owes(p[0], p[1], "12.5");
		tran.getPurpose().setValue("lunch");
		assertEquals("Transaction: Amount $12.50: A owes B for lunch", tran.title().toString());
		Transaction other = owes(p[1], p[0], "1");
		tran.actionRemoveTransaction();
		assertEquals(List.of(other), Transaction.transactions);
		Transaction.actionRemoveAllTransactions();
		assertEquals(0, Transaction.transactions.size());
	}

	@Test
	public void groupTransactionsAreTitledAndRemoved() throws Exception {
		Person[] p = persons("A");
		GroupTransaction tran = (GroupTransaction) exp.createInstance(GroupTransaction.class);
		tran.getAmount().setValue("30");
		tran.getPurpose().setValue("taxi");
		tran.setPaidBy(p[0]);
		assertEquals("Group Transaction: Amount $30.00 for taxi paid by A [shared by everyone]", tran.title().toString());
		GroupTransaction other = (GroupTransaction) exp.createInstance(GroupTransaction.class);
		tran.actionRemoveGroupTransaction();
		assertEquals(List.of(other), GroupTransaction.groupTransactions);
		GroupTransaction.actionRemoveAllGroupTransactions();
		assertEquals(0, GroupTransaction.groupTransactions.size());
	}

	@Test
	public void subGroupSharersAreAddedAndRemoved() throws Exception {
		Person[] p = persons("A", "B", "C");
		SubGroupTransaction tran = (SubGroupTransaction) exp.createInstance(SubGroupTransaction.class);
		tran.getAmount().setValue("9");
		tran.getPurpose().setValue("tea");
		tran.setPaidBy(p[0]);
		tran.associateSharedBy(p[1]);
		tran.associateSharedBy(p[2]);
		// The sharers are associated as B, C, A and then C is dissociated, leaving B, A in
		// association order; the title lists them in that order.
		tran.associateSharedBy(p[0]);
		tran.dissociateSharedBy(p[2]);
		assertEquals(List.of(p[1], p[0]), tran.getSharedBy().elements());
		assertEquals("Sub Group Transaction: Amount $9.00 for tea paid by A [shared by B, A]", tran.title().toString());
		SubGroupTransaction other = (SubGroupTransaction) exp.createInstance(SubGroupTransaction.class);
		tran.actionRemoveSubGroupTransaction();
		assertEquals(List.of(other), SubGroupTransaction.subGroupTransactions);
		SubGroupTransaction.actionRemoveAllSubGroupTransactions();
		assertEquals(0, SubGroupTransaction.subGroupTransactions.size());
	}

	@Test
	public void removeEverythingKeepsPersons() throws Exception {
		start(EXAMPLE);
		// The action is called on Transaction but empties all three transaction lists while the
		// three persons stay.
		Transaction.actionRemoveEVERYTHING();
		assertEquals(0, Transaction.transactions.size() + GroupTransaction.groupTransactions.size()
			+ SubGroupTransaction.subGroupTransactions.size());
		assertEquals(3, Person.persons.size());
	}

	@Test
	public void consolidationWindowListsSettlements() throws Exception {
		start(EXAMPLE);
		// Worked through the example: Bob owes Alice 12.50; the 30 taxi split three ways makes Bob
		// and Carol each owe Alice 10; the 20 tickets shared by Bob and Carol make Bob owe Carol
		// 10. Alice is owed 32.50, Carol nets to zero, so one payment of 32.50 from Bob settles
		// everything.
		Transaction.actionConsolidate();
		String text = windowText("Consolidated Transactions");
		assertTrue(text, text.contains("3. Sub Group Transaction: Amount $20.00 for tickets paid by Carol [shared by Bob, Carol]\n"));
		assertTrue(text, text.contains("3. Transaction: Amount $10.00: Carol owes Alice for taxi\n"));
		assertTrue(text, text.contains("FINAL CONSOLIDATION:\n" + "=".repeat(92)
			+ "\n1. Transaction: Amount $32.50: Bob owes Alice for Consolidated amount\n" + "=".repeat(92)));
	}

	@Test
	public void savedFileReadsBackUnchanged() throws Exception {
		start(EXAMPLE);
		// An empty temporary file serves as the save target chosen in the dialog.
		File saved = write("");
		answerChooser(saved);
		Transaction.actionSaveAs();
		assertEquals(EXAMPLE, Files.readString(saved.toPath()));
		// Writing to /dev/full fails on systems that have that device, which forces the save error
		// message.
		answerChooser(new File("/dev/full"));
		Transaction.actionSaveAs();
		assertEquals("Unable to save the specified file: /dev/full", windowText("Message"));
	}

	@Test
	public void carryForwardFileHoldsPersonsAndSettlements() throws Exception {
		start(EXAMPLE);
		File saved = write("");
		answerChooser(saved);
		Transaction.actionSaveAsCarryForwardFile();
		// The carry-forward file keeps the persons and replaces every transaction with the 32.50
		// settlement traced above.
		assertEquals("AccountsNow version: 1.2\nPerson: name:Alice\nPerson: name:Bob\nPerson: name:Carol\n"
			+ "Transaction: amount:32.5|purpose:Previous unsettled accounts|fromPerson:Bob|toPerson:Alice\n",
			Files.readString(saved.toPath()));
		// Saving the carry-forward file shows no consolidation window.
		assertNull(windowText("Consolidated Transactions"));
		answerChooser(new File("/dev/full"));
		Transaction.actionSaveAsCarryForwardFile();
		assertEquals("Unable to save the specified file: /dev/full", windowText("Message"));
	}

	@Test
	public void invalidEntriesAreNeitherSavedNorConsolidated() throws Exception {
		Person[] p = persons("A", "B");
		// Empty, zero and non-numeric amounts, and a missing receiver, are each made here; the
		// group has no payer and the sub-group has no sharers, and the test expects none of them
		// to be written or consolidated.
		owes(p[0], p[1], "");
		owes(p[0], p[1], "0");
		owes(p[0], null, "5");
		owes(p[0], p[1], "abc");
		((GroupTransaction) exp.createInstance(GroupTransaction.class)).getAmount().setValue("5");
		SubGroupTransaction noSharers = (SubGroupTransaction) exp.createInstance(SubGroupTransaction.class);
		noSharers.getAmount().setValue("5");
		noSharers.setPaidBy(p[0]);
		assertEquals("", written(pw -> {
			Transaction.saveAll(pw);
			GroupTransaction.saveAll(pw);
			SubGroupTransaction.saveAll(pw);
		}));
		Transaction.actionConsolidate();
		assertTrue(windowText("Consolidated Transactions").contains("NO VALID TRANSACTIONS"));
	}

	@Test
	public void groupCostsAreSharedByEveryoneOrBySharersAlone() throws Exception {
		Person[] p = persons("A", "B", "C");
		GroupTransaction group = (GroupTransaction) exp.createInstance(GroupTransaction.class);
		group.getAmount().setValue("30");
		group.setPaidBy(p[0]);
		// Thirty split among three persons gives 10 each; the payer A gets no entry for his own
		// share, so only two transactions result, and titles end "for " because no purpose was
		// set.
		List converted = GroupTransaction.convertAllTransactions();
		assertEquals(2, converted.size());
		assertEquals("Transaction: Amount $10.00: B owes A for ", title(converted, 0));
		assertEquals("Transaction: Amount $10.00: C owes A for ", title(converted, 1));

		SubGroupTransaction sub = (SubGroupTransaction) exp.createInstance(SubGroupTransaction.class);
		sub.getAmount().setValue("30");
		sub.setPaidBy(p[0]);
		sub.associateSharedBy(p[1]);
		sub.associateSharedBy(p[2]);
		// Only the two sharers split the 30, so each owes 15 and the payer owes nothing.
		converted = SubGroupTransaction.convertAllTransactions();
		assertEquals(2, converted.size());
		assertEquals("Transaction: Amount $15.00: B owes A for ", title(converted, 0));
		assertEquals("Transaction: Amount $15.00: C owes A for ", title(converted, 1));
	}

	@Test
	public void consolidationSettlesInFewestPaymentsOrNone() throws Exception {
		Person[] p = persons("A", "B", "C", "D");
		// Balances: A is owed 5 but owes 10, so A is down 5; B nets to zero; C is owed 15; D owes
		// 10. Two payments, D to C for 10 and A to C for 5, settle it.
		owes(p[0], p[1], "10");
		owes(p[1], p[2], "10");
		owes(p[3], p[2], "5");
		owes(p[3], p[0], "5");
		assertEquals("Transaction: amount:10.0|purpose:Previous unsettled accounts|fromPerson:D|toPerson:C\n"
			+ "Transaction: amount:5.0|purpose:Previous unsettled accounts|fromPerson:A|toPerson:C\n", written(Transaction::saveCarryForward));

		// C now pays back 5 to A and 10 to D, bringing every balance to zero, so nothing is
		// carried forward.
		owes(p[2], p[0], "5");
		owes(p[2], p[3], "10");
		assertEquals("", written(Transaction::saveCarryForward));
		Transaction.actionConsolidate();
		assertTrue(windowText("Consolidated Transactions").contains("ACCOUNTS SETTLED - NO TRANSACTIONS NECESSARY\n"));
	}

	@Test
	public void consolidationReportsRemovedPerson() throws Exception {
		Person[] p = persons("A", "B");
		owes(p[0], p[1], "10");
		// B's transaction stays in its list after B is removed, which consolidation reports in its
		// message.
		p[1].actionRemovePerson();
		Transaction.actionConsolidate();
		assertEquals("ERROR: Transaction: Amount $10.00: A owes B for x\nrefers to deleted person: B\n"
			+ "Results may be incorrect.", windowText("Message"));
		GroupTransaction group = (GroupTransaction) exp.createInstance(GroupTransaction.class);
		group.getAmount().setValue("30");
		// The group is paid by A, and then A is removed as well, and the test expects that the
		// carry-forward writes nothing.
		group.setPaidBy(p[0]);
		p[0].actionRemovePerson();
		assertEquals("", written(Transaction::saveCarryForward));
	}
}
