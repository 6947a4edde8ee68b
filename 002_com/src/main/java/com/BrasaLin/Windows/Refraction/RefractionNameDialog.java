/*
 * Modal Swing dialog that asks for a column name and two numbers, checks the name as it is typed,
 * and on OK computes a new double column in the session's receiver and shot tables. The
 * constructor loads earlier inputs from a parameter file, builds the form and shows it, and
 * document events run validateName, which enables okButton only for an acceptable name.
 * actionPerformed hands OK to save, which stores the inputs, calls appendCorrectedColumn on both
 * tables and may then call appendMeanAdjustedColumn. save then writes the column to the database
 * and logs the step in the project history. The sum, count and mean fields carry a running total
 * across both tables within one save.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RefractionNameDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
    protected RefractionSession project;
    protected JButton cancelButton = new JButton(strings[3]);
    protected JButton okButton = new JButton(strings[17]);
    protected JTextField nameField = new JTextField(strings[28]);
    protected JLabel messageLabel = new JLabel(" ");

    protected JTextField firstValueField = new JTextField(strings[40]);
    protected JTextField secondValueField = new JTextField(strings[24]);

    protected JCheckBox staticCorrectionCheckBox = new JCheckBox(strings[19]);

    protected String parameterFilePath;
    protected ParameterTree parameters = new ParameterTree();

    protected ChoiceWidget2 modeSelector;

    /**
     * Running total of every value appendCorrectedColumn writes, summed over both tables; save
     * resets it before each run.
     */
    protected double sum = 0.0f;
    /**
     * Starts at a tiny nonzero value rather than 0, so that sum / count in save gives 0 instead of
     * NaN when no rows were processed; with 10 rows it is 10 plus 1E-40, which is effectively 10.
     */
    protected double count = 1E-40;
    /**
     * Set by save after both tables are processed, and read by appendMeanAdjustedColumn, so it
     * must be computed before that method runs.
     */
    protected double mean = 0.0f;

    public RefractionNameDialog()
    {
        try
        {
            project = RefractionSession.getInstance();

            parameterFilePath = (project.getDirectory() + strings[32]);
            // Reads the dialog's stored parameters from a file in the project directory, so
            // earlier inputs can prefill the fields below.
            parameters.read(parameterFilePath);

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            GridLayoutWidget gridLayoutWidget = mainPanel.createGridLayoutWidget(3, 0);

            int row = 0;
            gridLayoutWidget.addSimple(row++, new JLabel(strings[25]), nameField);
            gridLayoutWidget.addSimple(row++, new JLabel(strings[13]), messageLabel);
            gridLayoutWidget.addSimple(row++, new JLabel(strings[30]), firstValueField);
            gridLayoutWidget.addSimple(row++, new JLabel(strings[11]), secondValueField);
            gridLayoutWidget.addSimple(row++, new JLabel(" "), staticCorrectionCheckBox);

            // load parameters from file
            nameField.setText(parameters.string_get(strings[33], strings[31]));
            firstValueField.setText(Double.toString(parameters.double_get(strings[36], 1000.0f)));
            secondValueField.setText(Double.toString(parameters.double_get(strings[14], 1000.0f)));
            // The static-correction box always starts cleared, whatever was stored.
            staticCorrectionCheckBox.setSelected(false);

            // The listener is attached after the name is loaded, so loading raises no event, and
            // validateName is called once explicitly before the dialog is shown.
            nameField.getDocument().addDocumentListener(this);

            modeSelector = new ChoiceWidget2(LinearLayoutWidget.Direction.Horizontal,
                    strings[9], strings[22],
                    strings[1],
                    strings[8]);
            // Index 1 is the choice that appendCorrectedColumn reads as enabling the static
            // adjustment; index 0 enables adding the elevation column.
            modeSelector.setSelectedIndex(1);

            mainPanel.addComponent(modeSelector, 0);

            LinearLayoutWidget bottomPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottomPanel.addStretch(10);
            bottomPanel.addComponent(okButton, 0);
            bottomPanel.addComponent(cancelButton, 0);
            bottomPanel.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(mainPanel, strings[10]);
            getContentPane().add(bottomPanel, strings[6]);

            // With application modality, setVisible(true) blocks until the dialog is closed, so
            // the constructor returns only after the user presses OK or Cancel, or closes the
            // window.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();

            // Widens the packed dialog by 200 pixels, giving the name and message fields more
            // room.
            setSize(getSize().width + 200, getSize().height);
            setTitle(strings[26]);
            setLocationRelativeTo(null);

            // Sets okButton and the message to match the name loaded from the parameter file
            // before the dialog first appears.
            validateName();

            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Disables okButton first so that every early return leaves it disabled, then applies three
     * checks in order and shows the first failure in red. For example "ab" fails the length check
     * and "2abc" fails the leading-digit check. Only a name passing all three re-enables the
     * button and gets a blue confirmation.
     */
    protected void validateName()
    {
        try
        {
            okButton.setEnabled(false);

            String message, name = nameField.getText();

            messageLabel.setText("");

            if (name.length() < 3)
            {
                messageLabel.setForeground(Color.red);
                messageLabel.setText(strings[38]);
                return;
            }

            if (!Tools_Strings.isAlphaNumeric(name, true, false))
            {
                messageLabel.setForeground(Color.red);
                messageLabel.setText(strings[2]);
                return;
            }

            if (Tools_Strings.startsWithNumber(name))
            {
                messageLabel.setForeground(Color.red);
                messageLabel.setText(strings[15]);
                return;
            }

            message = strings[16] + name;

            okButton.setEnabled(true);

            messageLabel.setForeground(Color.blue);
            messageLabel.setText(message);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * The three document callbacks all revalidate, so the OK state follows every insert, removal
     * or attribute change in the name field.
     */
    public void insertUpdate(DocumentEvent e)
    {
        try
        {
            validateName();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void removeUpdate(DocumentEvent e)
    {
        try
        {
            validateName();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void changedUpdate(DocumentEvent e)
    {
        try
        {
            validateName();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object tag)
    {
    }

    /**
     * Returns null if the session lookup throws. save would then raise an exception, which its
     * catch records, and it returns false.
     */
    protected DatabaseAccess getDatabase()
    {
        try
        {
            return RefractionSession.getInstance().getDatabase();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Appends a double column called name and fills it row by row from the source column at
     * strings[4]. Two mode flags are decided once before the loop: each needs the matching mode
     * selected and its guard column present. Every written value is added to sum and counted, so
     * that save can average across both tables. Returns false if the table operations throw, but a
     * partly appended column is left in place.
     */
    protected boolean appendCorrectedColumn(String name, double firstValue, double secondValue, Table_Abstract table)
    {
        int x;

        try
        {
            boolean static_enabled, mean_adjusted;
            int distanceColumn, newColumn;
            // -9999 marks a column that was not found; it is replaced only when the named column
            // exists.
            int elevationColumn = -9999, staticColumn = -9999;

            double tableElevation, elevation, distance = 0.0f;

            mean_adjusted = modeSelector.getSelectedIndex() == 0 && table.column_exists(strings[0]);

            static_enabled = modeSelector.getSelectedIndex() == 1 && table.column_exists(strings[5]);

            distanceColumn = table.column_indexOfColumn(strings[4]);

            newColumn = table.column_append(name, DataType.Double);

            if (table.column_exists(strings[7]))
            {
                elevationColumn = table.column_indexOfColumn(strings[7]);
            }

            if (table.column_exists(strings[18]))
            {
                staticColumn = table.column_indexOfColumn(strings[18]);
            }

            for (x = 0; x < table.row_count(); x++)
            {
                distance = table.getDouble(x, distanceColumn);

                if (static_enabled)
                {
                    // Only positive values from the static column are subtracted; zero or negative
                    // values leave the distance unchanged.
                    elevation = table.getDouble(x, staticColumn);

                    if (elevation > 0.0f)
                    {
                        distance = distance - elevation;
                    }
                }

                // Example: with firstValue 1000, secondValue 2000 and a source value of 400, the
                // result is 1000 × 600 / 2000 = 300; with a static value of 50 it becomes 1000 ×
                // 650 / 2000 = 325.
                distance = (1000.0f * (firstValue - distance)) / secondValue;

                if (mean_adjusted)
                {
                    tableElevation = table.getDouble(x, elevationColumn);
                    // In the elevation mode the row's elevation is added after the scaling, so it
                    // is not divided by secondValue.
                    distance += tableElevation;
                }

                table.putDouble(x, newColumn, distance);

                count += 1.0f;
                sum += distance;
            }

            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Appends another column called name, then reads each row's value from it, shifts it by minus
     * mean and writes it back. It depends on save having already set mean from the corrected
     * columns.
     */
    protected boolean appendMeanAdjustedColumn(String name, Table_Abstract table)
    {
        int x;

        try
        {
            int newColumn = table.column_append(name, DataType.Double);
            double elevation;

            for (x = 0; x < table.row_count(); x++)
            {
                elevation = table.getDouble(x, newColumn);
                elevation += -mean;

                table.putDouble(x, newColumn, elevation);
            }

            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected boolean save()
    {
        try
        {
            // The stored column name is a fixed prefix followed by the typed text, and this
            // prefixed name is used for the tables, the database and the history.
            String name = strings[23] + nameField.getText();

            double firstValue, secondValue;

            // The numbers come from the fields through Tools_Widget.extractDouble, with the extra
            // arguments as given here.
            firstValue = Tools_Widget.extractDouble(firstValueField, 5000.0f, -20000.0f, 20000.0f);
            secondValue = Tools_Widget.extractDouble(secondValueField, 3000.0f, 10.0f, 20000.0f);

            try
            {
                parameters.string_put(strings[27], nameField.getText());
                parameters.double_put(strings[12], firstValue);
                parameters.double_put(strings[29], secondValue);
                parameters.bool_put(strings[37], staticCorrectionCheckBox.isSelected());

                // The parameters are saved before any table is changed, so they are kept even if
                // the column work that follows fails.
                parameters.save(parameterFilePath);

                // Resets the shared totals so that the mean covers only this run's rows from both
                // tables together.
                sum = 0.0;
                count = 1E-40;

                appendCorrectedColumn(name, firstValue, secondValue, project.receiverTable());
                appendCorrectedColumn(name, firstValue, secondValue, project.shotTable());

                // The mean is taken over the receiver and shot rows combined. For example, 3
                // values summing to 900 give 900 / (3 + 1E-40), which is about 300.
                mean = sum / count;

                if (staticCorrectionCheckBox.isSelected())
                {
                    appendMeanAdjustedColumn(name, project.receiverTable());
                    appendMeanAdjustedColumn(name, project.shotTable());
                }
            }
            catch (Exception e)
            {
               // Rethrowing passes the error to the outer catch, which records it and returns
               // false, so the dialog stays open.
               throw e;
            }

            // The column goes to the database only after both tables hold their final values,
            // including any mean adjustment.
            getDatabase().writeColumn(project.receiverTable(), name);
            getDatabase().writeColumn(project.shotTable(), name);

            History history = RefractionSession.getCurrentProject().getHistory();

            try
            {
                // History lines are added in a fixed order: a timed header, the upper-cased column
                // name, both numbers formatted as floats, and a line for the static correction
                // only when it was selected.
                history.addWithTime(strings[34]);
                history.add(strings[21] + name.toUpperCase());
                history.add(String.format(strings[35], (float)firstValue));
                history.add(String.format(strings[39], (float)secondValue));

                if (staticCorrectionCheckBox.isSelected())
                {
                    history.add(strings[20]);
                }
            }
            catch (Exception e)
            {
                throw e;
            }

            // History is saved only if every earlier step succeeded; any exception before this
            // point skips it.
            history.save();

            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * OK closes the dialog only when save returns true. On failure the dialog stays open so the
     * user can retry. Cancel always disposes it, and events from any other source are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == okButton)
            {
                if (!save())
                {
                    return;
                }

                this.dispose();
                return;
            }

            if (e.getSource() != cancelButton)
            {
                return;
            }

            this.dispose();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Labels, parameter keys, column names and format strings, looked up by index throughout the
     * class; the static initializer below fills them before any instance is built.
     */
    private static String[] strings;

    // decodes the table of labels and parameter keys used by this dialog
    static
    {
        // Holds 41 entries, filled in the order the chunks are read.
        String[] decoded = new String[41];
        int decodedCount = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\n';
        int position = -1;

        // Each pass reads one chunk whose length is the character just before it; position then
        // moves past the chunk, and the next character gives the next chunk's length.
        nextChunk: while (true)
        {
            int key = 46;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int mode = -1;

            while (true)
            {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;

                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();

                        // Mode is -1 while the first source is read with key 46. When that source
                        // runs out, reading switches to the second source with key 30 and mode 0.
                        // When the second source runs out, the array is published to strings and
                        // the loop ends.
                        switch (currentMode)
                        {
                            case 0:
                                decoded[decodedCount++] = value;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break nextChunk;
                            default:
                                decoded[decodedCount++] = value;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    continue nextChunk;
                                }
                                source = "";
                                sourceLength = "".length();
                                chunkLength = '\u0019';
                                position = -1;
                                break;
                        }

                        key = 30;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }

                    char current = chars[index];
                    int mask;

                    // The mask repeats every 7 characters, so characters 0 and 7 of a chunk share
                    // the same mask.
                    switch (index % 7)
                    {
                        case 0:
                            mask = 56;
                            break;
                        case 1:
                            mask = 26;
                            break;
                        case 2:
                            mask = 75;
                            break;
                        case 3:
                            mask = 126;
                            break;
                        case 4:
                            mask = 53;
                            break;
                        case 5:
                            mask = 66;
                            break;
                        default:
                            mask = 55;
                            break;
                    }

                    // Each character is XORed with the chunk key combined with the position's
                    // mask; the same XOR applied again gives back the stored character.
                    chars[index] = (char) (current ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }
}
