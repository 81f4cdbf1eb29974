/*
 * Records a cost paid by one person and split evenly among a chosen set of people, and turns valid
 * records into ordinary Transactions. Sharers are kept twice, in the framework's
 * InternalCollection sharedBy and in the plain sharedByList. Titles, validity, conversion and
 * saving all read sharedByList, so sharers must be added and removed through associateSharedBy and
 * dissociateSharedBy. Static methods walk the subGroupTransactions registry; save writes a
 * pipe-separated line, and open parses it back into AccountsExploration.initSubGroupTransaction.
 */
package accounts;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.nakedobjects.object.AbstractNakedObject;
import org.nakedobjects.object.Title;
import org.nakedobjects.object.collection.InternalCollection;
import org.nakedobjects.object.value.TextString;

/**
 * A cost shared only by the Persons in sharedBy. Each instance adds itself to subGroupTransactions
 * when constructed.
 */
public class SubGroupTransaction extends AbstractNakedObject {
	private static final long serialVersionUID = 1L;
	private final TextString amount = new TextString("");
	private final TextString purpose = new TextString("");
	private Person paidBy;
	private final InternalCollection sharedBy;
	/**
	 * Filled by the constructor and emptied by the remove actions; bulk conversion and saving read
	 * only this list.
	 */
	public static List subGroupTransactions = new ArrayList();
	/**
	 * Holds Person objects in the order they were associated, and that order sets the name order
	 * in the title and in the saved sharedBy pieces.
	 */
	public List sharedByList = new ArrayList();
	
	public SubGroupTransaction() {
		subGroupTransactions.add(this);
		sharedBy = new InternalCollection(Person.class,this);
	} // End SubGroupTransaction()

	public TextString getAmount() { return amount; }

	public TextString getPurpose() { return purpose; }

	public Person getPaidBy() { return paidBy; }

	public void setPaidBy(Person person) {
		paidBy = person; objectChanged();
	}

	public void associateSharedBy(Person person) {
		// Keep the framework collection and the plain list in step
		sharedBy.add(person);
		// Duplicates are not checked: associating the same person twice lists them twice, so they
		// pay two shares when converted, and dissociateSharedBy removes only the first match from
		// sharedByList.
		sharedByList.add(person);
		objectChanged();
	}

	public void dissociateSharedBy(Person person) {
		sharedBy.remove(person);
		sharedByList.remove(person);
		objectChanged();
	}

	public InternalCollection getSharedBy() { return sharedBy; }

	public static String fieldOrder() {return "amount, purpose, Paid by, Shared by";} 

	public Title title() {
		if (paidBy == null)
			return new Title("Sub Group Transaction: Amount $" + Transaction.formatDouble(amount.stringValue()) + " for " + purpose.stringValue());
		else {
			String paidByName = paidBy.getName().stringValue();
			String tit = "Sub Group Transaction: Amount $" + Transaction.formatDouble(amount.stringValue()) + " for "
				+ purpose.stringValue() + " paid by " + paidByName;
			// Example: sharers A and B give ' [shared by A, B]'; with no sharers the bracket is
			// left out, and with no payer the sharers are not shown at all.
			if (sharedByList.size() > 0) {
				tit += " [shared by ";
				String nam = ((Person) sharedByList.get(0)).getName().stringValue();
				tit += nam;
				for (int i=1; i<sharedByList.size(); ++i) {
					nam = ((Person) sharedByList.get(i)).getName().stringValue();
					tit += ", " + nam;
				}
				tit += "]";
			}
			return new Title(tit);
		}
	} // End title()

	public static void actionRemoveAllSubGroupTransactions() {
		try {
			for (int i=0; i<subGroupTransactions.size(); ++i) {
				SubGroupTransaction tran = (SubGroupTransaction) subGroupTransactions.get(i);	
				tran.destroy();
			}
		}
		catch (Exception e) {System.err.println(e);}
		// Cleared even if a destroy throws, so later instances leave the registry without being
		// destroyed.
		subGroupTransactions.clear();
	} // End actionRemoveAllSubGroupTransactions()

	public void actionRemoveSubGroupTransaction() {
		// Taken out of the registry first, so the record is no longer converted or saved even if
		// destroy fails.
		subGroupTransactions.remove(this);
		try {destroy();} catch (Exception e) {System.err.println(e);}
		setChangedAndNotifyObservers();
	} // End actionRemoveSubGroupTransaction()
	
	//////////////////////////////////// 

	// Convert this SubGroupTransaction into Transactions, one per sharing person other than the payer
	private List convertToTransactions() {
		// The divisor is the number of sharers, not all valid persons. isTranValid ensures at
		// least one sharer before convertAllTransactions calls this, so the divisor is non-zero
		// there. Example: 30 shared by A, B and C with A paying gives two Transactions of 10, from
		// B and C to A; if the payer is not a sharer, all three owe 10.
		int numPersons = sharedByList.size(); // Divide amount by that to share
		List convertedTran = new ArrayList(numPersons);
		double amt = getAmt() / numPersons;
		for (int i=0; i<numPersons; ++i) {
			Person fromPerson = (Person) sharedByList.get(i);
			// The payer is matched by reference, so a payer who is also a sharer owes nothing to
			// themselves.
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

	static List convertAllTransactions() {
		List allTrans = new ArrayList();
		List validSubGroupTransactions = getValidSubGroupTransactions();
		int size = validSubGroupTransactions.size();
		for (int i=0; i<size; ++i) {
			List convTrans = ((SubGroupTransaction) validSubGroupTransactions.get(i)).convertToTransactions();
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
			// Unparseable or empty amount text counts as zero, which makes the record invalid.
			return 0.0d;
		}
	} // End getAmt()

	//////////////////////////////////// 

	// Collect the valid SubGroupTransactions
	static List getValidSubGroupTransactions() {
		List validSubGroupTransactions = new ArrayList();
		for (int i=0; i<subGroupTransactions.size(); ++i) {
			SubGroupTransaction tran = (SubGroupTransaction) subGroupTransactions.get(i);
			if (tran.isTranValid())
				validSubGroupTransactions.add(tran);
		}
		return validSubGroupTransactions;
	} // End getValidSubGroupTransactions()

	//////////////////////////////////// 

	private boolean isTranValid() {
		String amountText = amount.stringValue();
		if (amountText == null) return false;
		if (getAmt() == 0.0) return false;
		if (paidBy == null) return false;
		// A sub-group needs a non-zero amount, a payer and at least one sharer; only records that
		// pass all three are saved or converted.
		if (sharedByList.size() < 1) return false;
		return true;
	} // End isTranValid()

	//////////////////////////////////// 

	// Write the valid SubGroupTransactions to the given writer
	static void saveAll(PrintWriter pw) {
		List validSubGroupTransactions = getValidSubGroupTransactions();
		for (int i=0; i<validSubGroupTransactions.size(); ++i) {
			SubGroupTransaction tran = (SubGroupTransaction) validSubGroupTransactions.get(i);
			tran.save(pw);
		}
	} // End saveAll()

	void save(PrintWriter pw) {
		pw.write("SubGroupTransaction: ");
		// Writes a line such as 'SubGroupTransaction:
		// amount:30|purpose:Taxi|paidBy:A|sharedBy:B|sharedBy:C', with one sharedBy piece per
		// sharer in list order.
		pw.write("amount:" + amount.stringValue());
		pw.write("|purpose:" + purpose.stringValue());
		if (paidBy != null)
			pw.write("|paidBy:" + paidBy.getName().stringValue());
		for (int i=0; i<sharedByList.size(); ++i)
			pw.write("|sharedBy:" + ((Person) sharedByList.get(i)).getName().stringValue());
		pw.println();
	} // End save()

	static void open(AccountsExploration exp,String line) {
		// Skips the first colon and the space after it, removing the 'SubGroupTransaction: '
		// prefix.
		int ndx = line.indexOf(":") + 2;
		line = line.substring(ndx);
		
		String amt = null;
		String pur = null;
		String paidByPer = null;
		List sharedByPer = new ArrayList();
		
		// Now break string into pieces
		StringTokenizer st = new StringTokenizer(line,"|");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			
			if (tok.startsWith("amount:")) {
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
			else if (tok.startsWith("sharedBy:")) {
				ndx = tok.indexOf(":") + 1;
				// Repeated sharedBy pieces build up in order, while the other fields keep the last
				// value seen, and a missing field stays null.
				sharedByPer.add(tok.substring(ndx));
			}
		}
		exp.initSubGroupTransaction(amt,pur,paidByPer,sharedByPer);
	} // End open()

	//////////////////////////////////// 
	
}
