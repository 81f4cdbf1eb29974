/*
 * Records a cost paid by one person and split evenly across every valid person, and turns such
 * records into ordinary Transactions for settling. Each instance registers itself in the static
 * groupTransactions list when constructed, and validity filtering, conversion and saving all walk
 * that list. save writes one pipe-separated text line per record, and open parses the same format
 * back into AccountsExploration.initGroupTransaction, so the two must change together.
 */
package accounts;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.nakedobjects.object.AbstractNakedObject;
import org.nakedobjects.object.Title;
import org.nakedobjects.object.value.TextString;

public class GroupTransaction extends AbstractNakedObject {
	private static final long serialVersionUID = 1L;
	private final TextString amount = new TextString("");
	private final TextString purpose = new TextString("");
	private Person paidBy;
	/**
	 * Registry of instances built in this process; the remove actions take entries out, and
	 * conversion and saving read only this list.
	 */
	public static List groupTransactions = new ArrayList();

	public GroupTransaction() {
		groupTransactions.add(this);
	} // End GroupTransaction()

	public TextString getAmount() { return amount; }

	public TextString getPurpose() { return purpose; }

	public Person getPaidBy() { return paidBy; }

	public void setPaidBy(Person person) {
		paidBy = person; objectChanged();
	}

	public Title title() {
		// Without a payer the title leaves out the 'paid by' part; the amount goes through
		// Transaction.formatDouble for display.
		if (paidBy == null)
			return new Title("Group Transaction: Amount $" + Transaction.formatDouble(amount.stringValue()) + " for " + purpose.stringValue() + " [shared by everyone]");
		else {
			String paidByName = paidBy.getName().stringValue();
			return new Title("Group Transaction: Amount $" + Transaction.formatDouble(amount.stringValue()) + " for "
				+ purpose.stringValue() + " paid by " + paidByName + " [shared by everyone]");
		}
	} // End title()

	public static void actionRemoveAllGroupTransactions() {
		try {
			for (int i=0; i<groupTransactions.size(); ++i) {
				GroupTransaction tran = (GroupTransaction) groupTransactions.get(i);	
				tran.destroy();
			}
		}
		catch (Exception e) {System.err.println(e);}
		// The list is cleared even if a destroy call throws part-way, so instances after the
		// failing one leave the registry without being destroyed.
		groupTransactions.clear();
	} // End actionRemoveAllGroupTransactions()

	public void actionRemoveGroupTransaction() {
		// Taken out of the registry before destroying, so the record stops being converted and
		// saved even when destroy throws.
		groupTransactions.remove(this);
		try {destroy();} catch (Exception e) {System.err.println(e);}
		setChangedAndNotifyObservers();
	} // End actionRemoveGroupTransaction()
	
	//////////////////////////////////// 

	// Convert this GroupTransaction into Transactions, one per other person
	private List convertToTransactions() {
		List persons = Person.getValidPersons();
		int numPersons = persons.size(); // Divide amount by that to share
		List convertedTran = new ArrayList(Math.max(numPersons-1, 0));
		// Example: amount 30 with three valid persons gives 10 each; if the payer is one of them,
		// two Transactions of 10 go from the others to the payer, and if not, all three owe 10.
		double amt = getAmt() / numPersons;
		for (int i=0; i<numPersons; ++i) {
			Person fromPerson = (Person) persons.get(i);
			// The payer is matched by reference, not by name.
			if (fromPerson != paidBy) {
				Transaction tran = new Transaction(false);
				tran.setFromPerson(fromPerson);
				tran.setToPerson(paidBy);
				tran.setAmt(amt);
				tran.setPurposePackage(purpose);
				convertedTran.add(tran);
			}
		}
		return convertedTran;
	} // End convertToTransactions()

	// Convert all valid GroupTransactions into Transactions
	static List convertAllTransactions() {
		List allTrans = new ArrayList();
		List validGroupTransactions = getValidGroupTransactions();
		int size = validGroupTransactions.size();
		for (int i=0; i<size; ++i) {
			List convTrans = ((GroupTransaction) validGroupTransactions.get(i)).convertToTransactions();
			allTrans.addAll(convTrans);
		}
		return allTrans;
	} // End convertAllTransactions()

	// Get the transaction amount
	private double getAmt() {
		String amt = amount.stringValue();
		try {
			return Double.parseDouble(amt);
		}
		catch (NumberFormatException nfe) {
			// Unparseable text, such as an empty amount, counts as zero, which isTranValid then
			// rejects.
			return 0.0d;
		}
	} // End getAmt()

	//////////////////////////////////// 

	// Collect the valid GroupTransactions
	static List getValidGroupTransactions() {
		List validGroupTransactions = new ArrayList();
		for (int i=0; i<groupTransactions.size(); ++i) {
			GroupTransaction tran = (GroupTransaction) groupTransactions.get(i);
			if (tran.isTranValid())
				validGroupTransactions.add(tran);
		}
		return validGroupTransactions;
	} // End getValidGroupTransactions()

	//////////////////////////////////// 

	private boolean isTranValid() {
		String amountText = amount.stringValue();
		if (amountText == null) return false;
		// A record needs a non-zero numeric amount and a payer; an amount of 'abc' or '0' fails,
		// so that record is neither converted nor saved.
		if (getAmt() == 0.0) return false;
		if (paidBy == null) return false;
		return true;
	} // End isTranValid()

	//////////////////////////////////// 

	// Write the valid GroupTransactions to the given writer
	static void saveAll(PrintWriter pw) {
		List validGroupTransactions = getValidGroupTransactions();
		for (int i=0; i<validGroupTransactions.size(); ++i) {
			GroupTransaction tran = (GroupTransaction) validGroupTransactions.get(i);
			tran.save(pw);
		}
	} // End saveAll()

	void save(PrintWriter pw) {
		// Writes one line such as 'GroupTransaction: amount:12.5|purpose:Lunch|paidBy:A'; the
		// paidBy piece is left out when there is no payer.
		pw.write("GroupTransaction: ");
		pw.write("amount:" + amount.stringValue());
		pw.write("|purpose:" + purpose.stringValue());
		if (paidBy != null)
			pw.write("|paidBy:" + paidBy.getName().stringValue());
		pw.println();
	} // End save()

	static void open(AccountsExploration exp,String line) {
		// Skips the first colon and the space after it, dropping the 'GroupTransaction: ' prefix
		// that save writes.
		int ndx = line.indexOf(":") + 2;
		line = line.substring(ndx);
		
		String amt = null;
		String pur = null;
		String paidByPer = null;
		
		// Now break string into pieces
		StringTokenizer st = new StringTokenizer(line,"|");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			
			if (tok.startsWith("amount:")) {
				// The value is everything after the token's first colon; a piece absent from the
				// line leaves its variable null, which initGroupTransaction treats as not
				// supplied.
				ndx = tok.indexOf(":") + 1;
				amt = tok.substring(ndx);
			}
			else if (tok.startsWith("purpose:")) {
				ndx = tok.indexOf(":") + 1;
				pur = tok.substring(ndx);
			}
			else if (tok.startsWith("paidBy:")) {
				ndx = tok.indexOf(":") + 1;
				paidByPer = tok.substring(ndx);
			}
		}
		exp.initGroupTransaction(amt,pur,paidByPer);
	} // End open()
	
	//////////////////////////////////// 
	
}
