/*
 * Runs a multi-page Swing wizard whose pages all share one EchoState, then, once the user
 * completes it, solves a shot table and a receiver table with ShotSolver and reports the counts or
 * the error in a message dialog. A constructor calls setup, which builds the state, the pages and
 * their order; runWizard must be called afterwards to show the dialog. All dialog and page texts
 * are taken by index from the letters array, which the static initializer fills. Exceptions are
 * logged to ExceptionMonitor instead of reaching callers.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoDefaults;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.ShotSolver;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoWizard
{
	/**
	 * Created anew on each runWizard call; its completed flag decides whether any results are
	 * computed.
	 */
	WizardDialog wizard;

	/**
	 * The two EchoSource pages; their getDefaults values feed the shot solve and the receiver
	 * solve respectively.
	 */
	EchoSource shotSource;
	EchoSource recSource;
	
	ParameterPanel settingsPage;
    InfoPage infoPage;
    ReceiverPanel startPage;
	
	ArrayList<WizardDialog.WizardPage> steps;

	/**
	 * Shared by every page; runWizard later reads response, survey, answerIndex, caption and label
	 * from it.
	 */
	EchoState params;
	TableSource tableSource;

	String title;

	/**
	 * Builds the wizard without the start page, using the given response directly.
	 */
	public EchoWizard(String title1, String response, String errorNames, String echoDefs, int line1, TableSource tableSource)
	{
		try
		{
			this.title = title1;
			setup(false, response, errorNames, echoDefs, line1, tableSource);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Builds the wizard with the start page first, beginning with an empty response.
	 */
	public EchoWizard(String title1, String errorNames, String echoDefs, int line1, TableSource tableSource)
	{
		try
		{
			this.title = title1;
			setup(true, "", errorNames, echoDefs, line1, tableSource);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Any exception here is logged and swallowed, so fields assigned after the failing step stay
	 * null.
	 */
	void setup(boolean addStartPage, String response, String errorNames, String echoDefs, int line1, TableSource tableSource)
	{
		try
		{
			this.tableSource = tableSource;

			params = new EchoState();

			params.response = response;
			params.caption = errorNames;
			params.label = echoDefs;
			params.answerIndex = line1;

			// Defaults are stored before the pages are built, since every page receives this same
			// state object.
			params.primary = EchoDefaults.primaryDefaults();
			params.secondary = EchoDefaults.secondaryDefaults();

			settingsPage = new ParameterPanel(params);
			infoPage = new InfoPage(params);

			shotSource = new EchoSource(false, letters[12], letters[0], params, tableSource, true);
			recSource = new EchoSource(false, letters[1], letters[14], params, tableSource, true);

			startPage = new ReceiverPanel(params, tableSource);

			steps = new ArrayList<WizardDialog.WizardPage>();
			// The order here is the page order: start (optional), settings, info, shot source,
			// receiver source.
			if(addStartPage)
				steps.add(new WizardDialog.WizardPage(startPage, letters[5], letters[11]));
			steps.add(new WizardDialog.WizardPage(settingsPage, letters[24], letters[9]));
			steps.add(new WizardDialog.WizardPage(infoPage, letters[20], letters[16]));
			steps.add(new WizardDialog.WizardPage(shotSource, letters[6], letters[28]));
			steps.add(new WizardDialog.WizardPage(recSource, letters[25], letters[8]));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean runWizard()
	{
		// setup only decides whether the success and shot-error branches return at once; when it
		// is false they fall through to checks that are false there and reach the final return
		// true.
		String[] master = EchoState.getSharedStrings();
		boolean setup = (master != null);

		try
		{
			wizard = new WizardDialog(steps, letters[26], 800, 700);
			wizard.showDialog();

			// A wizard that was not completed skips all solving and the method returns false.
			if (wizard.completed)
			{
				// get results and show message
				EchoResult sh = null;
				EchoResult rc = null;

				EchoDefaults shortDef = shotSource.getDefaults();
				EchoDefaults longDef = recSource.getDefaults();

				boolean shError = false;
				boolean rcError = false;

				Exception shEx = null;
				Exception recEx = null;

				Table_Abstract shortTable = this.tableSource.getShotTable();
				Table_Abstract longTable = this.tableSource.getRecTable();

				// The row index matching the response selects the per-line tables for both the
				// shot and the receiver solve.
				int index = this.tableSource.findLineIndex(this.params.response);
				Table_Abstract shortLine = this.tableSource.getShotLineTable(index);
				Table_Abstract longLine = this.tableSource.getRecLineTable(index);

				try
				{
					// A missing survey raises an exception that the outer catch logs, making the
					// method return false without any dialog.
					if(this.params.survey == null)
						throw new Exception(letters[3]);
				}
				catch (Exception e1)
				{
					throw e1;
				}
				
				// The same line text is passed to both solve calls.
				String line = EchosLoader.findLineText(this.params.answerIndex, this.params.survey);
				
				try
				{
					sh = ShotSolver.solve(shortTable, shortLine, shortDef, this.params.caption, line, this.params.label);
				}
				catch (Exception e)
				{
					shError = true;
					shEx = e;
					ExceptionMonitor.add(e);
				}

				try
				{
					// The receiver solve is skipped after a shot failure, so at most one of the
					// two error flags can be true.
					if (!shError)
						rc = ShotSolver.solve(longTable, longLine, longDef, this.params.caption, line, this.params.label);
				}
				catch (Exception e)
				{
					rcError = true;
					recEx = e;
					ExceptionMonitor.add(e);
				}

				try
				{
					if (!shError && !rcError)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(letters[2]);
						// Lists read, matched, added and skipped counts, shot results first, then
						// receiver results, with the title inserted into each matched line.
						sb.append(letters[4] + Integer.toString(sh.readCount) + "\n");
						sb.append(letters[15] + this.title + letters[10] + Integer.toString(sh.matchedCount) + "\n");
						sb.append(letters[17] + Integer.toString(sh.addedCount) + "\n");
						sb.append(letters[7] + Integer.toString(sh.skippedCount) + "\n");
						sb.append(letters[23] + Integer.toString(rc.readCount) + "\n");
						sb.append(letters[21] + this.title + letters[18] + Integer.toString(rc.matchedCount) + "\n");
						sb.append(letters[27] + Integer.toString(rc.addedCount) + "\n");
						sb.append(letters[22] + Integer.toString(rc.skippedCount) + "\n");

						JOptionPane.showMessageDialog(null, sb.toString());

						if (setup)
							return true;
					}

					// Shows the fixed prefix followed by the exception message from the failed
					// shot solve.
					if (shError)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(letters[19]);
						sb.append(shEx.getMessage());

						JOptionPane.showMessageDialog(null, sb.toString());
						if (setup)
							return true;
					}

					if (rcError)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(letters[13]);
						sb.append(recEx.getMessage());

						JOptionPane.showMessageDialog(null, sb.toString());
						return true;
					}
				}
				catch (Exception ex3)
				{
					throw ex3;
				}
				
				return true;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	
	/**
	 * Holds 29 entries; the code above uses indexes 0 through 28.
	 */
	private static final String[] letters;
	    
    // decodes the string table
    static 
    {
        // Entries are cut in order from a source string; the first chunk has a fixed length and
        // each later chunk's length is the code of the character just before it.
        String[] dataList = new String[29];
        int count = 0;
                   
        String decString = "";
        int len = decString.length();
        int num1 = 4;
        int index = -1;

        outer:
        while (true)
        {
            // The first pass uses key 17 and starts with a 4-character chunk; the second pass uses
            // key 64 and starts with a 25-character chunk.
            int num2 = 17;
            ++index;
            String toDecoded = decString.substring(index, index + num1);
            int division = -1;

            while (true)
            {
                char[] dataArray = toDecoded.toCharArray();
                int charLen = dataArray.length;
                char[] tempArray = dataArray;
                int key = num2;

                for (int dataPointer = 0; charLen > dataPointer; ++dataPointer)
                {
                    char ch = tempArray[dataPointer];
                    int adder;

                    // The mask repeats every seven characters; for example at position 9, 9 % 7 is
                    // 2, so adder is 120, and with key 17 the character is XORed with 17 ^ 120 =
                    // 105.
                    switch (dataPointer % 7)
                    {
                    case 0:
                        adder = 59; break;
                    case 1:
                        adder = 125; break;
                    case 2:
                        adder = 120; break;
                    case 3:
                        adder = 89; break;
                    case 4:
                        adder = 57; break;
                    case 5:
                        adder = 120; break;
                    default:
                        adder = 68; break;
                    }

                    tempArray[dataPointer] = (char)(ch ^ (key ^ adder));
                }

                String decoded = new String(dataArray);
                // Interning lets equal entries share one String instance.
                decoded = decoded.intern();

                switch (division)
                {
                case 0:
                    dataList[count++] = decoded;

                    // Skipping past the chunk lands on its length character for the next entry;
                    // ++index below then steps over that character.
                    index += num1;

                    if (index < len)
                    {
                        num1 = decString.charAt(index);
                        break;
                    }

                    // The array is published only once the second source is used up.
                    letters = dataList;
                    break outer;
                default:

                    dataList[count++] = decoded;
                    
                    index += num1;

                    if (index < len)
                    {
                        num1 = decString.charAt(index);
                        continue outer;
                    }

                    // When the first source is used up, the second pass starts; division becomes
                    // 0, so later entries go through case 0.
                    decString = "";
                    len = decString.length();
                    num1 = 25;
                    index = -1;
                    break;
                }

                num2 = 64;
                ++index;
                toDecoded = decString.substring(index, index + num1);

                division = 0;
            }  
        }
    }
}
