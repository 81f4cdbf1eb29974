/*
 * Builds the accounts exploration session: it registers the four domain classes with the framework
 * and, when objects are initialised, hands the stored command-line arguments to Transaction.open.
 * Each init method creates one framework instance from plain strings. It sets only the fields that
 * were supplied and resolves people by name through Person.findPerson. main must store the
 * arguments in mArgs before it constructs the session, because initObjects reads that static
 * field.
 */
package accounts;

import java.util.List;

import org.nakedobjects.Exploration;
import org.nakedobjects.object.NakedClassList;
import org.nakedobjects.object.ObjectStoreException;

public class AccountsExploration extends Exploration {
	public static AccountsExploration self;
	/**
	 * Command-line arguments kept for initObjects; null until main assigns them.
	 */
	public static String [] mArgs;
	
	///////////////////////////
	
	public void classSet(NakedClassList classes) {
		classes.addClass(Person.class);
		classes.addClass(Transaction.class);
		classes.addClass(GroupTransaction.class);
		classes.addClass(SubGroupTransaction.class);
	} // End classSet()

	public void initObjects() throws ObjectStoreException {
		Transaction.open(this,mArgs);
	} // End initObjects()

	///////////////////////////

	public void initPerson(String name) {
		Person newPerson = (Person) createInstance(Person.class); 
		newPerson.getName().setValue(name);
	} // End initPerson()

	///////////////////////////
	
	public void initTransaction(String amt,String pur,String fromPer,String toPer) {
		Transaction newTran = (Transaction) createInstance(Transaction.class); 
		// Null or empty text leaves the field untouched, so a saved record with a missing piece
		// still loads.
		if (amt != null && amt.length() > 0) newTran.getAmount().setValue(amt);
		if (pur != null && pur.length() > 0) newTran.getPurpose().setValue(pur);
		if (fromPer != null) {
			// A name that findPerson does not resolve (null) leaves that side of the transaction
			// unset instead of failing.
			Person fromPerson = Person.findPerson(fromPer);
			if (fromPerson != null)
				newTran.setFromPerson(fromPerson);
		}
		if (toPer != null) {
			Person toPerson = Person.findPerson(toPer);
			if (toPerson != null)
				newTran.setToPerson(toPerson);
		}
	} // End initTransaction()

	///////////////////////////
	
	public void initGroupTransaction(String amt,String pur,String paidBy) {
		GroupTransaction newTran = (GroupTransaction) createInstance(GroupTransaction.class); 
		if (amt != null && amt.length() > 0) newTran.getAmount().setValue(amt);
		if (pur != null && pur.length() > 0) newTran.getPurpose().setValue(pur);
		if (paidBy != null) {
			Person paidByPerson = Person.findPerson(paidBy);
			if (paidByPerson != null)
				newTran.setPaidBy(paidByPerson);
		}
	} // End initGroupTransaction()

	///////////////////////////

	public void initSubGroupTransaction(String amt,String pur,String paidBy,List sharedByList) {
		SubGroupTransaction newTran = (SubGroupTransaction) createInstance(SubGroupTransaction.class); 
		if (amt != null && amt.length() > 0) newTran.getAmount().setValue(amt);
		if (pur != null && pur.length() > 0) newTran.getPurpose().setValue(pur);
		if (paidBy != null) {
			Person paidByPerson = Person.findPerson(paidBy);
			if (paidByPerson != null)
				newTran.setPaidBy(paidByPerson);
		}

		// sharedByList holds names as Strings and must not be null; unknown names are skipped, so
		// an empty or wholly unknown list gives a sub-group with no sharers.
		for (int i=0; i<sharedByList.size(); ++i) {
			String nam = (String) sharedByList.get(i);
			Person sharedByPerson = Person.findPerson(nam);
			if (sharedByPerson != null)
				newTran.associateSharedBy(sharedByPerson);
		}
	} // End initSubGroupTransaction()

	///////////////////////////
	
	public static void main(String[] args) throws Exception {
		// Stored before construction so that initObjects can pass the arguments on to
		// Transaction.open.
		mArgs = args;
		System.out.println("Running AccountsNow version 1.2");
		self = new AccountsExploration();
	} 

	///////////////////////////
	
}
