/*
 * Records money one person owes another as amount and purpose text, keeps constructed instances in
 * a shared static list, and turns that list into a short set of settling payments. Consolidation
 * merges valid individual transactions with those converted from group and sub-group transactions,
 * totals a net balance per valid person, then repeatedly pairs the largest creditor with the
 * largest debtor. Saving writes a version line, persons, then transaction records one per line;
 * opening reads lines back and routes each by its prefix to the matching type's parser. The opened
 * file is remembered statically to preset later save dialogs.
 */
package accounts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.nakedobjects.object.AbstractNakedObject;
import org.nakedobjects.object.NakedObject;
import org.nakedobjects.object.Title;
import org.nakedobjects.object.value.TextString;

public class Transaction extends AbstractNakedObject {

  public static final String VERSION = "1.2";
  private static final long serialVersionUID = 1L;

  private final TextString amount = new TextString("");
  private final TextString purpose = new TextString("");

  /**
   * Separates key:value fields within a saved line; a value containing it is split into extra
   * tokens when read back.
   */
  public static final String DELIMITER = "|";
  /**
   * Separates a key from its value; open takes everything after the first one, so a value may
   * itself contain it.
   */
  public static final String SEPARATOR = ":";

  private Person fromPerson;
  private Person toPerson;
  /**
   * Registry of every Transaction built with caching on; validity filtering, saving and bulk
   * removal all read this list.
   */
  public static List transactions = new ArrayList();
  /**
   * Set when a file is opened and cleared if opening fails; the save dialogs use it to preselect
   * the file or its folder.
   */
  private static File openedFile = null;


  /**
   * Every default-constructed instance joins the shared list, so it is picked up by consolidation
   * and saving once it becomes valid.
   */
  public Transaction() {
    transactions.add(this);
  }

  /**
   * Passing false keeps the object out of the shared list; consolidation uses this for its
   * computed settling transactions so they are not saved as ordinary transactions or removed in
   * bulk.
   */
  public Transaction(boolean cacheTransaction) {
    if (cacheTransaction)
      transactions.add(this);
  }

  public TextString getAmount() {
    return amount;
  }

  public TextString getPurpose() {
    return purpose;
  }

  public Person getFromPerson() {
    return fromPerson;
  }

  public Person getToPerson() {
    return toPerson;
  }

  public void setFromPerson(Person person) {
    fromPerson = person;
    objectChanged();
  }

  public void setToPerson(Person person) {
    toPerson = person;
    objectChanged();
  }

  /**
   * Destroys each registered transaction, then empties the list; an exception from any destroy
   * ends the loop early, but the list is still cleared.
   */
  public static void actionRemoveAllTransactions() {

    try {
      for (int i = 0; i < transactions.size(); i++) {
        Transaction tran = (Transaction) transactions.get(i);
        tran.destroy();
      }
    } catch (Exception e) {
      System.err.println(e);
    }
    transactions.clear();
  }

  public static void actionRemoveEVERYTHING() {
    actionRemoveAllTransactions();
    GroupTransaction.actionRemoveAllGroupTransactions();
    SubGroupTransaction.actionRemoveAllSubGroupTransactions();
  }

  /**
   * Unregisters before destroying so the object leaves the shared list even if destroy throws.
   */
  public void actionRemoveTransaction() {
    transactions.remove(this);

    try {
      destroy();
    } catch (Exception e) {
      System.err.println(e);
    }

    setChangedAndNotifyObservers();
  }


  public static void actionConsolidate() {
    consolidate(true);
  }


  /**
   * Returns the settling transactions, or null when there are no valid persons or transactions;
   * the report frame is filled either way but shown only when printOutput is true.
   */
  private static List consolidate(boolean printOutput) {
    List currValidTrans = getValidTransactions();
    List convGroupTrans = GroupTransaction.convertAllTransactions();
    List convSubGroupTrans = SubGroupTransaction.convertAllTransactions();
    List localTransactions = new ArrayList(currValidTrans.size() + convGroupTrans.size()
                                                               + convSubGroupTrans.size());
                                                               
    //add all the different lists
    localTransactions.addAll(currValidTrans);
    localTransactions.addAll(convGroupTrans);
    localTransactions.addAll(convSubGroupTrans);                                                           

    // Balances are indexed by position in this list, so netSum[k] belongs to persons.get(k).
    List persons = Person.getValidPersons();

    int tsize = localTransactions.size();
    int psize = persons.size();
    
    JFrame frame = new JFrame("Consolidated Transactions");
    JTextArea text = new JTextArea();
    frame.getContentPane().add(new JScrollPane(text));
    
    //for printing purposes get all 3 kinds of transaction lists in which the
    //user would be interested
    List printTran = getValidTransactions();
    // These lists feed only the first report section, where group and sub-group entries appear
    // under their own titles; the balance totals below use the converted forms held in
    // localTransactions.
    List printGroupTran = GroupTransaction.getValidGroupTransactions();
    List printSubGroupTran = SubGroupTransaction.getValidSubGroupTransactions();

    //add the other 2 lists in the first and take the first as the final list
    List printAllTran = printTran;     
    printAllTran.addAll(printGroupTran); 
    printAllTran.addAll(printSubGroupTran);
    
    text.append("ORIGINAL TRANSACTIONS:\n");
    text.append("============================================================================================\n");
    
    // The frame is shown before the rest of the text is appended; the text area keeps receiving
    // lines afterwards.
    if(printOutput) {
      frame.pack();
      frame.setSize(frame.getWidth() + 20, 500);
      frame.show();
    }
    
    if (printAllTran.size() < 1 || tsize < 1 || psize < 1) {
      text.append("NO VALID TRANSACTIONS\n");
      text.append("============================================================================================");
      text.append("\nDownload latest AccountsNow! at: http://downloads.example/");
      return null;
    }
    
    for (int i = 0; i < printAllTran.size(); i++) {
      text.append((i+1) + ". " + ((NakedObject) printAllTran.get(i)).title().toString() + "\n");
    }

    text.append("============================================================================================\n\n");

    text.append("INDIVIDUAL TRANSACTIONS:\n");
    text.append("============================================================================================\n");

    if (tsize < 1 || psize < 1) {
      text.append("NO VALID TRANSACTIONS\n");
      text.append("============================================================================================");
      text.append("\nDownload latest AccountsNow! at: http://downloads.example/");
      return null;
    }


    double[] amt = new double[tsize];
    Person[] from = new Person[tsize];
    Person[] to = new Person[tsize];

    double[] netSum = new double[psize];

    //printout transactions and total up the values in netSum
    for (int i = 0; i < tsize; i++) {
      Transaction tran = (Transaction) localTransactions.get(i);
      
      text.append((i+1) + ". " + tran.title().toString() + "\n");
      
      amt[i] = tran.getAmt();
      from[i] = tran.fromPerson;
      to[i] = tran.toPerson;

      // A person missing from the valid list gives -1; that transaction is then left out of the
      // balances and reported in a message box, even when output is not printed.
      int fromNdx = persons.indexOf(from[i]);
      int toNdx = persons.indexOf(to[i]);
      
      // A transaction means the from person owes the to person, so it lowers the from balance and
      // raises the to balance; e.g. A owes B 10 and B owes C 4 give A -10, B +6, C +4, which sum
      // to zero.
      if ((fromNdx >= 0) && (toNdx >= 0)) {
        netSum[fromNdx] -= amt[i];
        netSum[toNdx] += amt[i];
      }
      else if (fromNdx < 0)
        showMessage("ERROR: " + tran.title().toString() + "\nrefers to deleted person: "
                                + from[i].title().toString() + "\nResults may be incorrect.");
      else
        showMessage("ERROR: " + tran.title().toString() + "\nrefers to deleted person: " 
                                + to[i].title().toString() + "\nResults may be incorrect.");
    }
    
    text.append("============================================================================================");

    if (tsize < 1) {
      text.append("\nDownload latest AccountsNow! at: http://downloads.example/");
      return null;
    }

    List minimizedTrans = new ArrayList();
    
    //now use the netSum array to generate the transactions based on the algorithm: 
    //get highest positive value and lowest negative value
    
    //repeat until every balance is settled
    while (!areAllZero(netSum)) {
      // Each pass pairs the largest creditor with the largest debtor and pays the smaller of the
      // two amounts, bringing at least one of them to zero within the two-decimal tolerance;
      // continuing the example, A pays B 6 (B reaches 0, A -4), then A pays C 4 and every balance
      // is zero.
      int maxIndex = getMaxIndex(netSum);
      int minIndex = getMinIndex(netSum);

      double maxAmt = netSum[maxIndex];
      double minAmt = -netSum[minIndex];

      // Created uncached so the computed result does not join the shared list.
      Transaction solnTrans = new Transaction(false);
      
      solnTrans.setFromPerson((Person) persons.get(minIndex));
      solnTrans.setToPerson((Person) persons.get(maxIndex));

      // minAmt is what the debtor owes and maxAmt what the creditor is due; paying the smaller one
      // keeps either balance from overshooting zero.
      if (minAmt <= maxAmt) {
        solnTrans.setAmt(minAmt);  // positive values to create transaction
        netSum[maxIndex] -= minAmt;
        netSum[minIndex] += minAmt;
      }
      else {
        solnTrans.setAmt(maxAmt);
        netSum[maxIndex] -= maxAmt;
        netSum[minIndex] += maxAmt;
      }

      solnTrans.setPurposePackage(new TextString("Consolidated amount"));

      minimizedTrans.add(solnTrans);
    }

    text.append("\n\nFINAL CONSOLIDATION:\n");
    text.append("============================================================================================\n");

    if (minimizedTrans.size() < 1)
      text.append("ACCOUNTS SETTLED - NO TRANSACTIONS NECESSARY\n");
    
    for (int i = 0; i < minimizedTrans.size(); i++) {
      Transaction tran = (Transaction) minimizedTrans.get(i);
      
      text.append((i+1) + ". " + tran.title().toString() + "\n");
    }

    text.append("============================================================================================");
    text.append("\nDownload latest AccountsNow! at: http://downloads.example/");
    
    return minimizedTrans;
  }


  /**
   * Starts from Double.MIN_VALUE, the smallest positive double, so only entries above it can win
   * and -1 comes back when no balance is positive; ties keep the first index.
   */
  private static int getMaxIndex(double[] array) {
    double max = Double.MIN_VALUE;
    int index = -1;

    for (int i = 0; i < array.length; i++) {
      if (array[i] > max) {
        max = array[i];
        index = i;
      }
    }

    return index;
  }


  /**
   * Returns the index of the lowest entry, keeping the first on ties.
   */
  private static int getMinIndex(double[] array) {
    double min = Double.MAX_VALUE;
    int index = -1;

    for (int i = 0; i < array.length; i++) {
      if (array[i] < min) {
        min = array[i];
        index = i;
      }
    }

    return index;
  }


  /**
   * Uses the two-decimal tolerance, so a leftover such as 0.004 from floating-point subtraction
   * counts as settled and ends the loop.
   */
  private static boolean areAllZero(double[] array) {
    for (int i = 0; i < array.length; i++) {
      if (!equal(array[i], 0.0))
        return false;
    }

    return true;
  }


  /**
   * Unparseable text yields 0.0, which also makes the transaction invalid.
   */
  private double getAmt() {
    String amt = amount.stringValue();

    try {
      return Double.parseDouble(amt);
    } catch (NumberFormatException nfe) {
      return 0.0;
    }
  }


  /**
   * Stores the Double.toString form, e.g. 6.0 is kept as 6.0; title formats it for display.
   */
  void setAmt(double amt) {
    String amtStr = Double.toString(amt);
    amount.setValue(amtStr);
  }

  
  void setPurposePackage(TextString pur) {
    purpose.setValue(pur);
  }


  /**
   * Names both persons only when both are set; the amount goes through formatDouble, so 6.0 shows
   * as 6.00.
   */
  public Title title() {
    if (fromPerson != null && toPerson != null) {
      String fromPersonName = fromPerson.getName().stringValue();
      String toPersonName = toPerson.getName().stringValue();

      return new Title("Transaction: "
          + "Amount $" + formatDouble(amount.stringValue()) + ": "
          + fromPersonName + " owes "
          + toPersonName + " for " + purpose.stringValue());
    }
    else {
      return new Title("Transaction: "
          + "Amount $" + formatDouble(amount.stringValue()) + " for "
          + purpose.stringValue());
    }
  }


  /**
   * Null or empty text gives an empty string; unparseable text is logged and formatted as zero.
   * The .00 pattern always shows two decimals and no leading integer zero, so 0.5 becomes .50 and
   * 12 becomes 12.00.
   */
  static String formatDouble(String amt) {

    if (amt == null || amt.length() < 1)
      return "";

    double amtDouble = 0.0;

    try {
      amtDouble = Double.parseDouble(amt);
    } catch (NumberFormatException nfe) {
      System.err.println(nfe);
    }

    DecimalFormat df = new DecimalFormat(".00");
    
    return df.format(amtDouble);
  }


  /**
   * Values differing by less than half a cent count as equal, e.g. 0.004 and 0.0.
   */
  private static boolean equal(double num1, double num2) { //precision is upto 2 decimal digits
    return (Math.abs(num1 - num2) < 0.005);
  }


  /**
   * Builds a fresh list on each call, so callers may add to it without touching the shared
   * registry.
   */
  static List getValidTransactions() {
    List validTransactions = new ArrayList();
    Transaction tran;

    for (int i = 0; i < transactions.size(); i++) {
      tran = (Transaction) transactions.get(i);

      if (tran.isTranValid())
        validTransactions.add(tran);
    }

    return validTransactions;
  }


  /**
   * Valid means a nonzero parsed amount and both persons set; a negative amount still passes.
   */
  private boolean isTranValid() {
    String str = amount.stringValue();

    if (str == null || getAmt() == 0.0 || fromPerson == null || toPerson == null)
      return false;

    return true;
  }


  /**
   * Uses the open-style dialog with its button relabelled Save; PrintWriter does not throw on
   * write errors, so checkError after closing turns any failure into an IOException reported in a
   * message.
   */
  public static void actionSaveAs() {
    try {
      JFileChooser chooser = new JFileChooser();
      
      if (openedFile != null)
        chooser.setSelectedFile(openedFile);
      
      chooser.setDialogTitle("Save AccountsNow File (.ANF)");
      chooser.setApproveButtonText("Save");
      ANFFileFilter filter = new ANFFileFilter();
      chooser.setFileFilter(filter);
      int returnVal = chooser.showOpenDialog(null);

      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File saveFile = chooser.getSelectedFile();
        
        FileOutputStream fos = new FileOutputStream(saveFile);
        PrintWriter pw = new PrintWriter(fos);
        
        // Persons are written before the transaction records, so a reader going line by line meets
        // each person line before lines naming that person.
        pw.write("AccountsNow version: " + Transaction.VERSION + "\n");
        Person.saveAll(pw);
        saveAll(pw);
        GroupTransaction.saveAll(pw);
        SubGroupTransaction.saveAll(pw);
        
        pw.close();
        fos.close();
        if (pw.checkError())
          throw new IOException(saveFile.getAbsolutePath());
        
        System.out.println("Saved  file: " + saveFile.getAbsolutePath());
      }

    } catch (Exception e) {
      showMessage("Unable to save the specified file: " + e.getMessage());
    }
  }


  /**
   * Writes only persons and the consolidated settling transactions, so the new file starts from
   * the net balances of the current data.
   */
  public static void actionSaveAsCarryForwardFile() {
    try {
      JFileChooser chooser = new JFileChooser();
      
      if (openedFile != null)
        chooser.setCurrentDirectory(openedFile.getParentFile());
      
      chooser.setDialogTitle("Save AccountsNow Carry Forward File (.ANF)");
      chooser.setApproveButtonText("Save");
      ANFFileFilter filter = new ANFFileFilter();
      chooser.setFileFilter(filter);
      int returnVal = chooser.showOpenDialog(null);

      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File saveFile = chooser.getSelectedFile();
        
        FileOutputStream fos = new FileOutputStream(saveFile);
        PrintWriter pw = new PrintWriter(fos);
        
        pw.write("AccountsNow version: " + Transaction.VERSION + "\n");
        Person.saveAll(pw);
        saveCarryForward(pw);
        
        pw.close();
        fos.close();
        if (pw.checkError())
          throw new IOException(saveFile.getAbsolutePath());
        
        System.out.println("Saved Carry Forward file: " + saveFile.getAbsolutePath());
      }

    } catch (Exception e) {
      showMessage("Unable to save the specified file: " + e.getMessage());
    }
  }


  static void saveAll(PrintWriter pw) {
    List validTransactions = getValidTransactions();
    Transaction tran;
    
    for (int i = 0; i < validTransactions.size(); i++) {
      tran = (Transaction) validTransactions.get(i);
      tran.save(pw);
    }
  }


  /**
   * Calls consolidate without showing its report; each settling transaction gets a fixed purpose
   * before being written.
   */
  static void saveCarryForward(PrintWriter pw) {
    List consolidatedTransactions = consolidate(false);
    Transaction tran;

    //nothing to carry forward when there are no valid transactions
    if (consolidatedTransactions == null)
      return;
    
    for (int i = 0; i < consolidatedTransactions.size(); i++) {
      tran = (Transaction) consolidatedTransactions.get(i);
      //purpose of each carry forward file is fixed!
      tran.setPurposePackage(new TextString("Previous unsettled accounts"));
      
      tran.save(pw);
    }
  }


  /**
   * Writes one line such as Transaction: amount:12.5|purpose:Lunch|fromPerson:Ann|toPerson:Bob,
   * omitting either person field when that person is unset; persons are written by name.
   */
  void save(PrintWriter pw) {
    pw.write("Transaction: ");
    pw.write("amount" + SEPARATOR + amount.stringValue());
    pw.write(DELIMITER + "purpose" + SEPARATOR + purpose.stringValue());
    
    if (fromPerson != null)
      pw.write(DELIMITER + "fromPerson" + SEPARATOR + fromPerson.getName().stringValue());
    
    if (toPerson != null)
      pw.write(DELIMITER + "toPerson" + SEPARATOR + toPerson.getName().stringValue());
    
    pw.println();
  }


  /**
   * Reads to the end of input and dispatches on each line's prefix; lines with no known prefix are
   * skipped, and any exception is rethrown unchecked so the caller's handler sees it.
   */
  static void openAll(AccountsExploration exp, BufferedReader br) {
    String line;

    try {
      while ((line = br.readLine()) != null) {
        if (line.startsWith("Person: "))
          Person.open(exp, line);
        
        else if (line.startsWith("Transaction: "))
          Transaction.open(exp, line);
        
        else if (line.startsWith("GroupTransaction: "))
          GroupTransaction.open(exp, line);
        
        else if (line.startsWith("SubGroupTransaction: "))
          SubGroupTransaction.open(exp, line);
        
        else if (line.startsWith("AccountsNow version: ")) {
          System.out.println("Reading " + line + " file");
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * The header Transaction: is followed by a space, so skipping two characters past the first
   * separator leaves just the field list, e.g. amount:12.5|purpose:Lunch.
   */
  static void open(AccountsExploration exp, String line) {
    int ndx = line.indexOf(SEPARATOR) + 2;
    line = line.substring(ndx);

    String amt = null;
    String pur = null;
    String fromPer = null;
    String toPer = null;
    String tok;

    // StringTokenizer drops empty tokens, and any field absent from the line stays null when
    // passed to initTransaction.
    StringTokenizer st = new StringTokenizer(line, DELIMITER);
    
    while (st.hasMoreTokens()) {
      tok = st.nextToken();
      
      if (tok.startsWith("amount" + SEPARATOR)) {
        ndx = tok.indexOf(SEPARATOR) + 1;
        amt = tok.substring(ndx);
      }
      else if (tok.startsWith("purpose" + SEPARATOR)) {
        ndx = tok.indexOf(SEPARATOR) + 1;
        pur = tok.substring(ndx);
      }
      else if (tok.startsWith("fromPerson" + SEPARATOR)) {
        ndx = tok.indexOf(SEPARATOR) + 1;
        fromPer = tok.substring(ndx);
      }
      else if (tok.startsWith("toPerson" + SEPARATOR)) {
        ndx = tok.indexOf(SEPARATOR) + 1;
        toPer = tok.substring(ndx);
      }
    }

    exp.initTransaction(amt, pur, fromPer, toPer);
  }


  /**
   * Without arguments the user picks a file, and cancelling returns without reading; otherwise the
   * first argument is taken as the path. On failure a message names the file and openedFile is
   * reset, so later save dialogs start without a preset.
   */
  static void open(AccountsExploration exp, String[] mArgs) {
    
    try {
      if (mArgs == null || mArgs.length < 1) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Open existing AccountsNow .ANF File, Cancel for New file");
        chooser.setMultiSelectionEnabled(false);
        ANFFileFilter filter = new ANFFileFilter();
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(null);

        if (returnVal != JFileChooser.APPROVE_OPTION)
          return;
          
        openedFile = chooser.getSelectedFile();
      }
      else //read from command-line arguments
        openedFile = new File(mArgs[0]).getAbsoluteFile();
      
      FileInputStream fin = new FileInputStream(openedFile);
      InputStreamReader isr = new InputStreamReader(fin);
      BufferedReader br = new BufferedReader(isr);

      openAll(exp, br);

      br.close();
      isr.close();
      fin.close();
      
      if (openedFile != null) System.out.println("Opened file: " + openedFile.getAbsolutePath());

    }  catch (Exception e) {  //FileNotFoundException, IOException
      if (openedFile != null) {
        showMessage("Unable to open the specified file: " + openedFile.getAbsolutePath());
        openedFile = null;
      }
    }
  }


  /**
   * Prints the message to standard output, then shows it in a separate non-modal dialog, so
   * callers continue without waiting for it to close.
   */
  public static void showMessage(String msg) {
    System.out.println(msg);

    JDialog jd = new JDialog((JFrame) null, "Message");
    jd.getContentPane().add(new JTextArea(msg));
    jd.pack();
    jd.show();
  }

}
