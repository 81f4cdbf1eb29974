/*
 * Keeps a shared list of money transfers between people, settles them into as few payments as
 * possible, and reads and writes them in a line-based text file. Each new transaction joins the
 * static list unless built for a settlement result, and saving and settling use only entries that
 * validate. Settling gathers direct, group and subgroup transfers, sums each person's balance,
 * then pairs the largest debtor with the largest creditor until every balance is within half a
 * cent of zero. Saving writes a version line and then persons, transactions, group and subgroup
 * lines, and opening routes each line back to its owner by its prefix.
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
  
    private static final long serialVersionUID = 1L;
    
    public static final String VERSION = "1.1";

    /**
     * Both text fields are final and changed in place through setValue, so the same TextString
     * objects live as long as the transaction.
     */
    private final TextString amount = new TextString("");
    private final TextString purpose = new TextString("");
    
    /**
     * Pairs are split on this character and each key is split from its value at the first
     * separator, e.g. "amount:12.5|purpose:Lunch".
     */
    public static final String DELIMITER = "|";
    public static final String SEPARATOR = ":";
    
    private Person fromPerson;
    private Person toPerson;
    
    /**
     * Every cached transaction built anywhere lands here; getValidTransactions, saveAll and the
     * remove actions all work from this list.
     */
    public static List transactions = new ArrayList();
    /**
     * Set by opening a file and reused by actionSaveAs to preselect the same file; reset to null
     * when opening fails.
     */
    private static File openedFile = null;
    
    //constructor
    public Transaction() {
      this(true);
    }
    
    //transaction objects created during consolidation are not cached
    public Transaction(boolean cacheTransaction) {
      // Settlement results pass false so they never appear in saved or listed transactions.
      if (cacheTransaction) {
        transactions.add(this);
      }
    }
    
    public TextString getAmount() {
      return this.amount;
    }
    
    public TextString getPurpose() {
      return this.purpose;
    }
    
    public Person getFromPerson() {
      return this.fromPerson;
    }
    
    public Person getToPerson() {
      return this.toPerson;
    }
    
    public void setFromPerson(Person person) {
      this.fromPerson = person;
      objectChanged();
    }
  
    public void setToPerson(Person person) {
      this.toPerson = person;
      objectChanged();
    }
    
    public static void actionRemoveAllTransactions() {
        try {   
          // An exception from any destroy call stops the loop, but the list is still cleared
          // afterwards.
          for (int i=0; i<transactions.size(); i++) {
            Transaction tran = (Transaction)transactions.get(i);
            tran.destroy();
          }
        }
        catch (Exception e) {
          System.err.println(e);
        }
        transactions.clear();
    }
    
    public void actionRemoveTransaction() {
      // Removing from the list first means the entry is no longer saved or settled even if destroy
      // throws.
      transactions.remove(this);
      try {   
        destroy();
      }
      catch (Exception e) {
        System.err.println(e);
      }
      this.setChangedAndNotifyObservers();
    }
    
    public static void actionConsolidate() {
      // The first list holds only valid direct transactions; the group and subgroup lists are
      // converted into plain Transaction objects, which the loop below casts back to Transaction.
      List currValidTrans = getValidTransactions();
      List convGroupTrans = GroupTransaction.convertAllTransactions();
      List convSubGroupTrans = SubGroupTransaction.convertAllTransactions();
      
      //create local Transaction list
      List localTransactions = new ArrayList(currValidTrans.size() + convGroupTrans.size() + convSubGroupTrans.size());
      localTransactions.addAll(currValidTrans);
      localTransactions.addAll(convGroupTrans);
      localTransactions.addAll(convSubGroupTrans);
      
      List persons = Person.getValidPersons();
      
      int tsize = localTransactions.size();
      int psize = persons.size();
      
      JFrame frame = new JFrame("Consolidated Transactions");
      
      //show all original transactions, including group and subgroup transactions
      JTextArea text = new JTextArea();
      frame.getContentPane().add(new JScrollPane(text));
      
      //list to print
      List printTran = getValidTransactions();
      List printGroupTran = GroupTransaction.getValidGroupTransactions();
      List printSubGroupTran = SubGroupTransaction.getValidSubGroupTransactions();
      
      List printAllTran = printTran;
      printAllTran.addAll(printGroupTran);
      printAllTran.addAll(printSubGroupTran);
      
      text.append("ORIGINAL TRANSACTIONS:\n");
        text.append("============================================================================================\n");
        
        frame.pack();
        frame.setSize(frame.getWidth() + 20, 500);
        frame.show();
        
        // Nothing is settled unless there is something to print, at least one transaction to sum
        // and at least one valid person.
        if((printAllTran.size() >= 1) && (tsize >= 1) && (psize >= 1)) {
          for(int i=0; i<printAllTran.size(); i++) {
            text.append((i+1) +". " + ((NakedObject)printAllTran.get(i)).title().toString() + "\n");
          }
          text.append("============================================================================================\n\n");
          text.append("INDIVIDUAL TRANSACTIONS:\n");
          text.append("============================================================================================\n");
        }
        else { 
          text.append("NO VALID TRANSACTIONS\n");
          text.append("============================================================================================");
          return;
        }
        
        if((tsize >= 1) && (psize >= 1)) {
          double[] amt = new double[tsize];
          Person[] from = new Person[tsize];
          Person[] to = new Person[tsize];
          double[] netSum = new double[psize];
          
          
          //print all transactions and compute netSum
          for(int i=0; i<tsize; i++) {
            Transaction tran = (Transaction)localTransactions.get(i);
            text.append((i+1) +". " + tran.title().toString() + "\n");
            
            amt[i] = tran.getAmt();
            from[i] = tran.fromPerson;
            to[i] = tran.toPerson;           
           
            // A person missing from the valid list gives -1 here.
            int fromNdx = persons.indexOf(from[i]);
            int toNdx = persons.indexOf(to[i]);
            
            // The amount is applied to both sides or to neither, so the balances always sum to
            // zero and the loop below can finish.
            if(fromNdx >= 0 && toNdx >= 0) {
              // A negative balance means the person owes money overall, because the title reads
              // "from owes to".
              netSum[fromNdx] -= amt[i];
              netSum[toNdx] += amt[i];
            }
            else {
              if(fromNdx < 0)
                showMessage("ERROR: " + tran.title().toString() + "\nrefers to deleted person: " + from[i].title().toString() +	"\nResults may be incorrect.");
              else
                showMessage("ERROR: " + tran.title().toString() + "\nrefers to deleted person: "  + to[i].title().toString() + "\nResults may be incorrect.");
            }
          }
          
          text.append("============================================================================================\n\n");
        
          if (tsize < 1) {   
            return;
          }
          
          List minimizedTrans = new ArrayList();
          
          //minimize the number of transactions
          while(!areAllZero(netSum)) {
            int maxIndex = getMaxIndex(netSum);
            int minIndex = getMinIndex(netSum);
            
            double maxAmt = netSum[maxIndex];
            double minAmt = -netSum[minIndex];
            
            //create transaction
            Transaction solnTrans = new Transaction(false);
            solnTrans.setFromPerson((Person)persons.get(minIndex));
            solnTrans.setToPerson((Person)persons.get(maxIndex));
            // The smaller of what is owed and what is due is moved, so neither balance crosses
            // zero.
            if(minAmt <= maxAmt) {
              solnTrans.setAmt(minAmt);
              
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
      text.append("FINAL CONSOLIDATION:\n");
      text.append("============================================================================================\n");
      
      if(minimizedTrans.size() < 1){
        text.append("ACCOUNTS SETTLED - NO TRANSACTIONS NECESSARY\n");
      }
      
      for(int i=0; i<minimizedTrans.size(); i++) {
        Transaction tran = (Transaction)minimizedTrans.get(i);
        text.append((i+1) + ". " + tran.title().toString() + "\n");
      }
      text.append("============================================================================================");
        }
        else {
          text.append("NO VALID TRANSACTIONS\n");
          text.append("============================================================================================");
        }
  }
  
  /**
   * Returns the position of the largest value above Double.MIN_VALUE, the smallest positive
   * double, or -1 when none is larger.
   */
  private static int getMaxIndex(double[] array) {
    double max = Double.MIN_VALUE;
    int index = -1;
    
    for(int i=0; i<array.length; i++) {
      if(array[i] > max) {
        max = array[i];
        index = i;
      }
    }
    
    return index;
  }
  
  /**
   * Returns the position of the smallest value, or -1 for an empty array.
   */
  private static int getMinIndex(double[] array) {
    double min = Double.MAX_VALUE;
    int index = -1;
    
    for(int i=0; i<array.length; i++) {
      if(array[i] < min) {
        min = array[i];
        index = i;
      }
    }
    
    return index;
  }
  
  private static boolean areAllZero(double[] array) {
    for(int i=0; i<array.length; i++) {
      // Zero is checked with the half-cent tolerance of equal, so floating-point leftovers such as
      // 0.004 still count as settled.
      if(!equal(array[i], 0)) {
        return false;
      }
    }
    return true; 
  }
  
  private double getAmt() {
    // A blank or unparseable amount reads as 0.0, which also makes the transaction invalid.
    String amt = amount.stringValue();
    try {
      return Double.parseDouble(amt);
    }
    catch (NumberFormatException nfe) {  
      return 0.0;
    }
  }
  
  void setAmt(double amt) {
    // The amount is stored as text, e.g. 12.5 becomes "12.5".
    String amtStr = Double.toString(amt);
    amount.setValue(amtStr);
  }
  
  void setPurposePackage(TextString pur) {
    purpose.setValue(pur);
  }
  
    public Title title() {
      // With both persons set the title reads "...: A owes B for ..."; otherwise the names are
      // left out.
      if (fromPerson != null && toPerson != null) {
        String fromPersonName = fromPerson.getName().stringValue();
        String toPersonName = toPerson.getName().stringValue();
        return new Title("Transaction: Amount $" + formatDouble(amount.stringValue()) + ": " + fromPersonName + " owes " + toPersonName + " for " + purpose.stringValue());
      }
      return new Title("Transaction: Amount $" + formatDouble(amount.stringValue()) + " for " + purpose.stringValue());
    }
  
  /**
   * Returns "" for null or empty text; unparseable text is logged and shown as zero.
   */
  static String formatDouble(String amt) {
    if (amt == null || amt.length() < 1) {
      return "";
    }
    double amtDouble = 0.0;
    
    try {
      amtDouble = Double.parseDouble(amt);
    }
    catch (NumberFormatException nfe) {  
      System.err.println(nfe);
    }
    
    // The pattern has no integer digit, so 5 becomes "5.00" but 0.5 becomes ".50".
    DecimalFormat df = new DecimalFormat(".00");
    return df.format(amtDouble);
  }
  
  private static boolean equal(double num1, double num2) {
    // Half a cent is the tolerance, matching the two decimals shown by formatDouble.
    return (Math.abs(num1 - num2) < 0.005);
  }

    
    static List getValidTransactions() {
      List validTransactions = new ArrayList();
      for (int i=0; i<transactions.size(); i++) {
        Transaction tran = (Transaction)transactions.get(i);
        if (tran.isTranValid()) {
          validTransactions.add(tran);
        }
      }
      return validTransactions;
    }
    
    private boolean isTranValid() {
      String str = amount.stringValue();
      // A transaction counts only with text present, a nonzero parsed amount and both persons set.
      if ( (str == null) || (getAmt() == 0) || (fromPerson == null) || (toPerson == null) ) {
        return false;
      }
      return true;
    }
    
    public static void actionSaveAs() {
        try {
          JFileChooser chooser = new JFileChooser();
          if (openedFile != null) {
            chooser.setSelectedFile(openedFile);
          }
          chooser.setDialogTitle("Save AccountsNow File (.ANF)");
          chooser.setApproveButtonText("Save");
          ANFFileFilter filter = new ANFFileFilter();
          chooser.setFileFilter(filter);
          
          // The open dialog is used with its button relabelled "Save".
          int returnVal = chooser.showOpenDialog(null);
          
          if(returnVal == JFileChooser.APPROVE_OPTION) {
            File saveFile = chooser.getSelectedFile();
          
            FileOutputStream fos = new FileOutputStream(saveFile);
            PrintWriter pw = new PrintWriter(fos);
      
            // Persons are written before the transactions that name them, in the order openAll
            // reads lines back.
            pw.write("AccountsNow version: " + Transaction.VERSION + "\n");
            Person.saveAll(pw);
          
            //save the list of transactions
            saveAll(pw);
           
            //save the group transactions and subgroup transactions
            GroupTransaction.saveAll(pw);
            SubGroupTransaction.saveAll(pw);
      
            pw.close();
            fos.close();
            // PrintWriter does not throw on write failures, so its error flag is checked after
            // closing and turned into an exception for the message below.
            if (pw.checkError()) {
              throw new IOException(saveFile.getAbsolutePath());
            }
      
            System.out.println("Saved  file: " + saveFile.getAbsolutePath());
        }
        }
        catch (Exception e) {
          showMessage("Unable to save the specified file: " + e.getMessage());
        }
    }
    
    static void saveAll(PrintWriter pw) {
        //Save the list of transactions
      List validTransactions = getValidTransactions();
      
      for (int i=0; i<validTransactions.size(); i++) {
        Transaction tran = (Transaction)validTransactions.get(i);
        tran.save(pw);
      }
    }
  
    /**
     * Writes one line such as "Transaction: amount:12.5|purpose:Lunch|fromPerson:P1|toPerson:P2";
     * a person field is left out when that person is null.
     */
    void save(PrintWriter pw) {
      pw.write("Transaction: ");
      pw.write("amount" + SEPARATOR + (amount.stringValue()));
      pw.write(DELIMITER);
      pw.write("purpose" + SEPARATOR + (purpose.stringValue()));
      
      if (fromPerson != null) {
        pw.write(DELIMITER);
        pw.write("fromPerson" + SEPARATOR + fromPerson.getName().stringValue());
      }
      if (toPerson != null) {
        pw.write(DELIMITER);
        pw.write("toPerson" + SEPARATOR + toPerson.getName().stringValue());
      }
      pw.println();
    }
    
    static void openAll(AccountsExploration exp, BufferedReader br) {
      try {
        String s;
        
        // Each line goes to its owner by prefix, and lines with no known prefix are skipped;
        // "GroupTransaction: " does not start with "Transaction: ", so the order of the tests does
        // not matter.
        while ((s = br.readLine()) != null) {
          if (s.startsWith("Person: ")) {
            Person.open(exp, s);
          }
          else if (s.startsWith("Transaction: ")) {
            open(exp, s);
          }
          else if(s.startsWith("GroupTransaction: ")) {
                GroupTransaction.open(exp, s);
            }
          else if(s.startsWith("SubGroupTransaction: ")) {
                SubGroupTransaction.open(exp, s);
            }
          else if(s.startsWith("AccountsNow version: ")) {
                // A different version only prints a warning; reading goes on.
                if(s.endsWith(Transaction.VERSION)) {
                    System.out.println("Reading AccountsNow file, version: " + Transaction.VERSION);
                }
                else {
                    System.out.println("Warning: Reading incompatible version of AccountsNow file; need version: " + Transaction.VERSION);
                }
            }
        }
      }
      catch (Exception e) {
        // Any read failure is wrapped and rethrown, and open(exp, mArgs) catches it.
        throw new RuntimeException(e);
      }
    }
    
    static void open(AccountsExploration exp, String line) {
      // The first separator ends the "Transaction" prefix, and +2 also skips the space after it,
      // so the remainder starts at "amount:".
      int ndx = line.indexOf(SEPARATOR) + 2;
      line = line.substring(ndx);
      
      String amt = null;
      String pur = null;
      String fromPer = null;
      String toPer = null;
      
      StringTokenizer st = new StringTokenizer(line, DELIMITER);
      while (st.hasMoreTokens()) {
        String tok = st.nextToken();
        if (tok.startsWith("amount" + SEPARATOR)) {
          // Only the first separator splits key from value, so a value may itself contain
          // separators.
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
      // Keys absent from the line reach initTransaction as null.
      exp.initTransaction(amt, pur, fromPer, toPer);
    }
    
    static void open(AccountsExploration exp, String[] mArgs) {
        try {
          // A command-line path is used directly; otherwise the user picks a file.
          if ((mArgs != null) && (mArgs.length >= 1)) {
            openedFile = new File(mArgs[0]).getAbsoluteFile();
          }
          else {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Open existing AccountsNow .ANF File, Cancel for New file");
            chooser.setMultiSelectionEnabled(false);
            ANFFileFilter filter = new ANFFileFilter();
            chooser.setFileFilter(filter);
            int returnVal = chooser.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
              openedFile = chooser.getSelectedFile();
            }
            else {
              // Cancelling leaves openedFile as it was and reads nothing, starting with whatever
              // is already loaded.
              return;  //don't want to read a file
            }
          }
          
          FileInputStream fin = new FileInputStream(openedFile);
          InputStreamReader isr = new InputStreamReader(fin);
          BufferedReader br = new BufferedReader(isr);  
          openAll(exp, br);
          br.close();
          isr.close();
          fin.close();
          
          if (openedFile != null) {
            System.out.println("Opened file: " + openedFile.getAbsolutePath());
          }
        }
        catch (Exception e) {
          // After a failure the message names the file, and openedFile is cleared so a later save
          // does not preselect it.
          if (openedFile != null ) {
            showMessage("Unable to open the specified file: " +
            openedFile.getAbsolutePath());
            openedFile = null;
          }
        }
    }
    
    /**
     * The message goes both to standard output and to an ownerless dialog, which does not block
     * the caller.
     */
    public static void showMessage(String msg) {
        System.out.println(msg);

    JDialog jd = new JDialog((JFrame) null, "Message");
    jd.getContentPane().add(new JTextArea(msg));
    jd.pack();
        jd.show();
    }
    
}
