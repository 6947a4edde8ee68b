/*
 * Writes the project's trace table to a CSV file named by the "Name" setting (default "Trace"),
 * inside a TraceTable_CSV subdirectory of the project path. The header row lists the column names,
 * each tagged with a type suffix, and every table row follows as one comma-joined line. Progress
 * is reported every 1000 rows. Any exception is logged and recorded in FailureReason and Failed,
 * and work then returns false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_ExportTraceTableToCSV  extends Action_Base
                                            {
    public Action_ExportTraceTableToCSV()
        {
        RequiresRefractionStaticsProject = true;
        Description = "Create CSV trace table file";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
        }

    //###################################################################
    //#################   KEEP THIS VISIBLE   ###########################
    //###################################################################

    @Override
    protected void justReadFromNode()
        {
        }

    //------------------------------------------------------------------------


    // Write the whole trace table to a CSV file; column names carry a type suffix.
    @Override
    public boolean work(IProgressMonitor messageServer)
        {
        try
            {
            String name = Hasher.string_get("Name",   "Trace");

            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            ITraceTable traceTable = project.traceTableWrapper().traceTable();
            // Gets the TraceTable_CSV subdirectory under the project path; a file with the same
            // name is overwritten by FileWriter.
            String directory = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "TraceTable_CSV");
            String path = directory + "/" + name + ".csv";

            messageServer.setMessage_Level1("Export CSV file");
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));

            for (int column=0; column<traceTable.column_count(); column++)
                {
                // The comma goes before every column except the first, so lines have no trailing
                // separator.
                if (column >= 1)
                    writer.write(",");
                String cName = traceTable.column_name(column);

                // Int, Float, Double and Long columns get _I, _F, _D and _L; a column of any other
                // type keeps its bare name.
                if (traceTable.column_type(column) == DataType.Int)
                    cName += "_I";
                if (traceTable.column_type(column) == DataType.Float)
                    cName += "_F";
                if (traceTable.column_type(column) == DataType.Double)
                    cName += "_D";
                if (traceTable.column_type(column) == DataType.Long)
                    cName += "_L";

                writer.write(cName);
                }
            writer.newLine();

            for (long row=0; row<traceTable.rowCount(); row++)
                {
                for (int column=0; column<traceTable.column_count(); column++)
                    {
                    if (column >= 1)
                        writer.write(",");

                    // Values are joined exactly as getString returns them, with no quoting.
                    writer.write(traceTable.getString(row, column));
                    }
                writer.newLine();
                if (row % 1000 == 0)
                    {
                    // Adding 1 to the row count keeps the value below 100: with 4999 rows, row
                    // 4000 reports 100*4000/5000 = 80 percent.
                    double precent = 100.0 * row / (traceTable.rowCount() + 1);
                    messageServer.setPercentDone(precent);
                    }
                }

            writer.close();
            return true;
            }
        catch(Exception ex)
            {
            ExceptionMonitor.add(ex);
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
            }
        }

    }
