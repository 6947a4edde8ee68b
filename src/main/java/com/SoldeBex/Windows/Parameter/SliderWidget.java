/*
 * Edits one double through a slider, a value text field, two range text fields and an optional
 * checkbox, keeping all of them in step. The value and range live in m_currentValue,
 * m_rangeMinimum and m_rangeMaximum. writeDataToTextFields pushes them into the fields, and
 * prepareSliderConversion maps them onto the slider's fixed integer scale of 0 to 1000. Moving the
 * slider, pressing Enter in a field or clicking the checkbox updates the stored numbers, rewrites
 * the fields, repositions the slider and notifies the registered listeners. Typing alone only
 * marks a field as modified.
 */
package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SliderWidget 
extends LinearLayoutWidget
implements  ChangeListener, 
            ActionListener, 
            DocumentListener
{
/*
                 A parameterizer box with checkbox.
                 slider, and numeric edit boxes
*/


                 protected ParameterWidgetListenerList m_listenerList = new ParameterWidgetListenerList();


                 /**
                  * Both start at 10, a zero-width range; the constructor replaces them, leaving a
                  * margin around the value, before the slider mapping divides by their difference.
                  */
                 protected double                   m_rangeMinimum = 10.0;
                 protected double                   m_rangeMaximum = 10.0;

                 protected double                   m_currentValue = 10.0;

                 protected JSlider                  m_slider = new JSlider();
                 /**
                  * Starts true so change events fired while the constructor configures the slider
                  * are ignored. prepareSliderConversion raises it around its own setValue, so
                  * positioning the slider from code does not loop back into stateChanged.
                  */
                 protected boolean                  m_ignoreSliderChangeEvent = true;
                 /**
                  * When true, the range fields are disabled and typed values are clamped into the
                  * range instead of widening it.
                  */
                 protected boolean                  m_bSliderRangeFixed = false;

                 protected JTextField               m_valueTextField    = new JTextField("");
                 protected JTextField               m_minRangeTextField = new JTextField("");
                 protected JTextField               m_maxRangeTextField = new JTextField("");

                 protected JCheckBox                m_checkBox = null;

                 /**
                  * Set by the document callbacks on any text change, including setText calls, and
                  * cleared right after the widget rewrites a field. While set, they mark typing
                  * that has not been applied with Enter.
                  */
                 protected boolean                  m_valueModified = true;
                 protected boolean                  m_minModified = true;
                 protected boolean                  m_maxModified = true;

                 /**
                  * Slider position = m_shift + m_scale * value. For a range of 2 to 6, m_scale is
                  * 1000 / 4 = 250 and m_shift is -500, so the value 3 sits at position 250.
                  */
                 protected double                   m_scale = 1.0;
                 protected double                   m_shift = 0.0;



                 public SliderWidget(
                 IParameterWidgetListener   listener,
                 String                     checkBoxText,
                 String                     boxLabel,
                 int                        inset,
                 double                     val,
                 double                     min,
                 double                     max
                 ) {
                 super(Direction.Vertical, inset, boxLabel);

                 try  {
                         m_listenerList.add(listener);

                 // initialize our class data
                 m_currentValue = val;

                 // The range is widened to keep at least 0.01 on each side of the value. With val
                 // 5, min 0 and max 5, the maximum becomes 5.01; with min equal to max equal to
                 // val, the range is still 0.02 wide.
                 m_rangeMinimum = Math.min(min, m_currentValue - 0.01);
                 m_rangeMaximum = Math.max(max, m_currentValue + 0.01);


                 double d = m_rangeMaximum - m_rangeMinimum;

                 m_valueTextField.setText(   Tools_Strings.doubleToString(m_currentValue, d));
                 m_minRangeTextField.setText(Tools_Strings.doubleToString(m_rangeMinimum, d));
                 m_maxRangeTextField.setText(Tools_Strings.doubleToString(m_rangeMaximum, d));

                 // The setText calls above fired document events that set these flags, so the
                 // flags are cleared only after the text is written.
                 m_valueModified = false;
                 m_minModified   = false;
                 m_maxModified   = false;

                 // The checkbox exists only for non-empty text; hasCheck lets callers test for it
                 // before calling the checkbox methods, which throw when it is absent.
                 if ((null != checkBoxText) && (checkBoxText.length() > 0)) {
                         m_checkBox = new JCheckBox(checkBoxText);
                         m_checkBox.addActionListener(this);
                         addComponent(m_checkBox, 0);
                 }

                 LinearLayoutWidget top    = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
                 LinearLayoutWidget bottom = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);


                 // add widgets with their respective stretches

                 top.addComponent(m_slider, 3);
                 // Stretches 3 and 2 split the top row's width between the slider and the value
                 // field.
                 top.addComponent(m_valueTextField, 2);

                 m_valueTextField.setMinimumSize(
                 new Dimension(70, 10));


                 bottom.addComponent(new JLabel("Min"), 0);
                 bottom.addComponent(m_minRangeTextField, 10);
                 bottom.addComponent(new JLabel("Max"), 0);
                 bottom.addComponent(m_maxRangeTextField, 10);

                 // tell the widgets what to watch/where to send messages when they change
                 m_valueTextField.getDocument().addDocumentListener(this);
                 m_minRangeTextField.getDocument().addDocumentListener(this);
                 m_maxRangeTextField.getDocument().addDocumentListener(this);

                 // configure the slider for integer values between zero and thousand
                 m_slider.setMinimum(0);
                 // prepareSliderConversion reads getMaximum, so this 1000 sets how many integer
                 // steps cover the range.
                 m_slider.setMaximum(1000);

                 // set the other callbacks
                 m_slider.addChangeListener(this);
                 // Enter in any of the three fields reaches actionPerformed, which is where typed
                 // text is applied.
                 m_valueTextField.addActionListener(this);
                 m_minRangeTextField.addActionListener(this);
                 m_maxRangeTextField.addActionListener(this);

                 // prepare the data for the range that is currently set
                 prepareSliderConversion();
                 }
                 catch (Exception error) {
                         ExceptionMonitor.add(error);
                 }

                 }



                 //-----------------------------------------------------------------------------------------
                 // Public


                 public boolean hasCheck() {
                 return m_checkBox != null;
                 }


                 public void setCheckSelected(boolean sel) throws Exception {

                 try
                 {
                         // Throws, after recording, when the widget was built without checkbox
                         // text.
                         if (m_checkBox == null) {
                                 throw new Exception("m_checkBox == null");
                         }
                         m_checkBox.setSelected(sel);
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 throw error;
                 }

                 }


                 public boolean isCheckSelected() throws Exception {

                 try
                 {
                         if (m_checkBox == null) {
                                 throw new Exception("m_checkBox == null");
                         }

                         return m_checkBox.isSelected();
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 throw error;
                 }

                 }


                 public void setRangeLocked(boolean bRangeLocked)
                 {
                         try  {
                                 // A locked range also changes handleValueTextFieldChanged from
                                 // widening the range to clamping the value.
                                 m_bSliderRangeFixed = bRangeLocked;
                                 m_minRangeTextField.setEnabled(!m_bSliderRangeFixed);
                                 m_maxRangeTextField.setEnabled(!m_bSliderRangeFixed);
                         }
                         catch (Exception error) {
                                 ExceptionMonitor.add(error);
                         }
                 }


                 public double getDoubleValue()
                 {
                 // Reads the field rather than m_currentValue, so un-applied typing is returned. A
                 // comma decimal separator is accepted, so "2,5" gives 2.5; unparsable text throws
                 // NumberFormatException to the caller.
                 String t = m_valueTextField.getText();
                 t = t.replace(",", ".");
                 return Double.parseDouble(t);
                 }


                 public void setDoubleValue(double v) 
                 {
                 try
                 {
                         m_currentValue = v;
                         // The range only grows to include v, without the margin that the
                         // constructor adds.
                         m_rangeMinimum = Math.min(m_rangeMinimum, v);
                         m_rangeMaximum = Math.max(m_rangeMaximum, v);

                 writeDataToTextFields();

                 prepareSliderConversion();
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 }

                 }


                 public long getLongValue()
                 {
                 // Unlike getDoubleValue, no comma replacement is done, and text with a decimal
                 // point throws NumberFormatException.
                 return Long.parseLong(m_valueTextField.getText());
                 }


                 // Protected

                 protected void writeDataToTextFields() {

                 try  {

                         // The range width d is passed to doubleToString for all three fields, so
                         // the value and both bounds are formatted against the same width.
                         double d = m_rangeMaximum - m_rangeMinimum;
                         m_valueTextField.setText(   Tools_Strings.doubleToString(m_currentValue, d));
                         m_minRangeTextField.setText(Tools_Strings.doubleToString(m_rangeMinimum, d));
                         m_maxRangeTextField.setText(Tools_Strings.doubleToString(m_rangeMaximum, d));

                         // Cleared after setText, whose document events set them.
                         m_valueModified = false;
                         m_minModified   = false;
                         m_maxModified   = false;

                 }
                 catch (Exception error) {
                         ExceptionMonitor.add(error);
                 }
                 }


                 protected void overwriteMinChanges() {

                 try  {
                 // Only a min field the user has typed in is restored from m_rangeMinimum, which
                 // drops text never applied with Enter.
                 if (!m_minModified) {
                         return;
                 }

                         double d = m_rangeMaximum - m_rangeMinimum;
                         m_minRangeTextField.setText(Tools_Strings.doubleToString(m_rangeMinimum, d));
                         m_minModified   = false;
                 }
                 catch (Exception error) {
                         ExceptionMonitor.add(error);
                 }
                 }


                 protected void overwriteMaxChanges() {

                 try  {
                 if (!m_maxModified) {
                         return;
                 }

                         double d = m_rangeMaximum - m_rangeMinimum;
                         m_maxRangeTextField.setText(Tools_Strings.doubleToString(m_rangeMaximum, d));
                         m_maxModified   = false;
                 }
                 catch (Exception error) {
                         ExceptionMonitor.add(error);
                 }
                 }


                 //---------------------------------------------------------------------------------
                 // ChangeListener   (Slider callback)

                 @Override
                 public void stateChanged(ChangeEvent e) 
                 {

                 try
                 {

                         // Skips events caused by prepareSliderConversion's own setValue and any
                         // that arrive before construction has finished.
                         if (m_ignoreSliderChangeEvent) {
                                 return;
                         }


                 // avoid bad updating
                 // from external widgets
                         overwriteMinChanges();
                         overwriteMaxChanges();

                 // Inverse of the mapping in prepareSliderConversion: with m_shift -500 and
                 // m_scale 250, position 250 gives (250 + 500) / 250 = 3.
                 m_currentValue = ((m_slider.getValue() - m_shift) / m_scale);

                         // Rewriting all fields also discards un-applied text in the value field
                         // before listeners see the new value.
                         writeDataToTextFields();
                         m_listenerList.send(this);
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 }
                 }


                 protected void prepareSliderConversion() 
                 {
                 try
                 {
                         // Set before setValue so the resulting ChangeEvent is ignored by
                         // stateChanged, and cleared afterwards so user drags are handled again.
                         m_ignoreSliderChangeEvent = true;

                         // Divides by the range width, so callers keep the maximum above the
                         // minimum.
                         m_scale = ((double) m_slider.getMaximum() / (m_rangeMaximum - m_rangeMinimum));
                         m_shift = (0.0 - m_rangeMinimum * m_scale);
                         // The int cast truncates, so the slider can sit up to one step below the
                         // exact value.
                         m_slider.setValue(
                                 (int) (m_shift + m_scale * m_currentValue)
                         );

                         m_ignoreSliderChangeEvent = false;
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 }

                 }


                 protected void handleValueTextFieldChanged() {
                 try
                 {

                         // A parse failure throws before any state changes; the catch records it
                         // and leaves the value, the range and the fields as they were.
                         m_currentValue = Double.parseDouble(m_valueTextField.getText());

                         // An open range grows to keep 0.001 beyond the typed value. A locked
                         // range clamps the value instead: with a range of 0 to 10, a typed 12
                         // becomes 10.
                         if (!m_bSliderRangeFixed) {
                                m_rangeMinimum = Math.min(m_rangeMinimum, m_currentValue - 0.001);
                                m_rangeMaximum = Math.max(m_rangeMaximum, m_currentValue + 0.001);
                         }
                         else {
                                m_currentValue = Math.max(m_currentValue, m_rangeMinimum);
                                m_currentValue = Math.min(m_currentValue, m_rangeMaximum);
                         }

                 writeDataToTextFields();

                 prepareSliderConversion();
                 }
                 catch (Exception error )
                 {
                 ExceptionMonitor.add(error);
                 }

                 }
                 //---------------------------------------------------------------------------------
                 // DocumentListener (text field callback)


                 @Override
                 public void insertUpdate(DocumentEvent e) 
                 {

                 try
                 {
                         // Only the flags are set here; the text is applied when Enter fires
                         // actionPerformed.
                         if (e.getDocument() == m_valueTextField.getDocument()) {
                                 m_valueModified = true;
                         }
                         if (e.getDocument() == m_minRangeTextField.getDocument()) {
                                 m_minModified = true;
                         }
                         if (e.getDocument() == m_maxRangeTextField.getDocument()) {
                                 m_maxModified = true;
                         }
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 }
                 }



                 @Override
                 public void removeUpdate(DocumentEvent e) 
                 {

                 try
                 {
                         // Same bookkeeping as insertUpdate, for deletions.
                         if (e.getDocument() == m_valueTextField.getDocument()) {
                                 m_valueModified = true;
                         }
                         if (e.getDocument() == m_minRangeTextField.getDocument()) {
                                 m_minModified = true;
                         }
                         if (e.getDocument() == m_maxRangeTextField.getDocument()) {
                                 m_maxModified = true;
                         }
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 }

                 }



                 @Override
                 public void changedUpdate(DocumentEvent e) 
                 {

                 try
                 {
                         // Same bookkeeping as insertUpdate, for attribute changes.
                         if (e.getDocument() == m_valueTextField.getDocument()) {
                                 m_valueModified = true;
                         }
                         if (e.getDocument() == m_minRangeTextField.getDocument()) {
                                 m_minModified = true;
                         }
                         if (e.getDocument() == m_maxRangeTextField.getDocument()) {
                                 m_maxModified = true;
                         }
                 }
                 catch (Exception error)
                 {
                 ExceptionMonitor.add(error);
                 }

                 }


                 // ----------------------------------------------------------------------
                 // ActionListener    (text field RETURN callback)


                 @Override
                 public void actionPerformed(ActionEvent e) 
                 {

                 try
                 {
                 // who was selected?

                 if (e.getSource() == m_checkBox) {
                         // A checkbox click changes no numbers; it only notifies the listeners.
                         m_listenerList.send(this);
                 return;
                 }

                 if (e.getSource() == m_valueTextField) {

                         // handleValueTextFieldChanged records its own parse errors, so listeners
                         // are notified even when the text did not parse.
                         handleValueTextFieldChanged();
                         m_listenerList.send(this);

                 return;
                 }

                 if (e.getSource() == m_maxRangeTextField) 
                 {
                         // Both range fields are read, so un-applied text in the min field is
                         // taken along. The value is pulled down to the new maximum and the
                         // minimum kept 0.01 below the value: with value 8, min field 6 and new
                         // max 5, the value becomes 5 and the minimum 4.99.
                         m_rangeMaximum = Double.parseDouble(m_maxRangeTextField.getText());
                         m_rangeMinimum = Double.parseDouble(m_minRangeTextField.getText());

                         m_currentValue = Math.min(m_currentValue, m_rangeMaximum);
                         m_rangeMinimum = Math.min(m_rangeMinimum, m_currentValue - 0.01);
                 }

                 if (e.getSource() == m_minRangeTextField) 
                 {
                         // Mirror of the max case: with value 2, min field 6 and max field 10, the
                         // value rises to 6 and the maximum stays 10.
                         m_rangeMinimum = Double.parseDouble(m_minRangeTextField.getText());
                         m_rangeMaximum = Double.parseDouble(m_maxRangeTextField.getText());

                         m_currentValue = Math.max(m_currentValue, m_rangeMinimum);
                         m_rangeMaximum = Math.max(m_rangeMaximum, m_currentValue + 0.01);
                 }

                 // Rewriting the fields clears the modified flags and replaces the typed text with
                 // the formatted numbers.
                 writeDataToTextFields();
                 prepareSliderConversion();


                 m_listenerList.send(this);

                 }
                 catch (Exception error )
                 {
                 // Reached when a range field does not parse, possibly after one bound was already
                 // assigned. The range is widened around the current value, the fields are
                 // rewritten from the stored numbers, and the slider is repositioned with the same
                 // steps as prepareSliderConversion; listeners are not notified on this path.
                 ExceptionMonitor.add(error);

                 try
                 {
                 m_rangeMinimum = Math.min(m_rangeMinimum, m_currentValue - 0.01);
                 m_rangeMaximum = Math.max(m_rangeMaximum, m_currentValue + 0.01);

                 writeDataToTextFields();

                 // Guards the setValue below, as in prepareSliderConversion.
                 m_ignoreSliderChangeEvent = true;

                 m_scale = ((double) m_slider.getMaximum() / (m_rangeMaximum - m_rangeMinimum));
                 m_shift = (0.0 - m_rangeMinimum * m_scale);
                 m_slider.setValue((int) (m_shift + m_scale * m_currentValue));

                 m_ignoreSliderChangeEvent = false;
                 }
                 catch (Exception innerError) {
                         ExceptionMonitor.add(innerError);
                 }
                 }
                 }





                 }
