package accounts;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.nakedobjects.object.AbstractNakedObject;
import org.nakedobjects.object.Title;
import org.nakedobjects.object.value.TextString;

/**
 * Each instance adds itself to persons when constructed. The list keeps creation order.
 */
public class Person extends AbstractNakedObject {
	private static final long serialVersionUID = 1L;
	private final TextString name = new TextString("");
	public static List persons = new ArrayList();

	public Person() {
		persons.add(this);
	} // End Person()

	public TextString getName() { return name; }

	public Title title() {
		return name.title();
	} // End title()

	public static void actionRemoveAllPersons() {
		try {
			for (int i=0; i<persons.size(); ++i) {
				Person per = (Person) persons.get(i);
				per.destroy();
			}
		}
		catch (Exception e) {System.err.println(e);}
		// If one destroy throws, the rest are skipped, but the list is still cleared.
		persons.clear();
	} // End actionRemoveAllPersons()

	public void actionRemovePerson() {
		persons.remove(this);
		try {destroy();} catch (Exception e) {System.err.println(e);}
		setChangedAndNotifyObservers();
	} // End actionRemovePerson()

	//////////////////////////////////// 

	// Find a Person given a string name
	static Person findPerson(String name) {
		// Exact, case-sensitive match. With duplicate names, the first valid Person in creation
		// order wins.
		if (name == null)
			return null;
		List validPersons = getValidPersons();
		Person found = null;
		for (int i=0; i<validPersons.size(); ++i) {
			found = (Person) validPersons.get(i);
			if (name.equals(found.getName().stringValue()))
				return found;
		}
		return null;
	} // End findPerson()
	
	//////////////////////////////////// 
	
	// Collect the valid Persons
	static List getValidPersons() {
		List validPersons = new ArrayList();
		for (int i=0; i<persons.size(); ++i) {
			Person per = (Person) persons.get(i);
			if (per.isPersonValid())
				validPersons.add(per);
		}
		return validPersons;
	} // End getValidPersons()

	//////////////////////////////////// 

	private boolean isPersonValid() {
		String nameText = name.stringValue();
		// Only a null name is invalid. An empty name counts as valid.
		if (nameText == null) return false;
		return true;
	} // End isPersonValid()

	//////////////////////////////////// 

	// Write the valid Persons to the given writer
	static void saveAll(PrintWriter pw) {
		List validPersons = getValidPersons();
		for (int i=0; i<validPersons.size(); ++i) {
			Person person = (Person) validPersons.get(i);
			person.save(pw);
		}
	} // End saveAll()

	void save(PrintWriter pw) {
		pw.write("Person: ");
		// The line format is "Person: name:N".
		pw.write("name:" + name.stringValue());
		pw.println();
	} // End save()

	static void open(AccountsExploration exp,String line) {
		// Uses the colon after "name", so a name containing ':' is kept whole.
		int ndx = line.indexOf(":", line.indexOf(":") + 1) + 1;
		String nameStr = line.substring(ndx);
		exp.initPerson(nameStr);
	} // End open()
	
	//////////////////////////////////// 
}
