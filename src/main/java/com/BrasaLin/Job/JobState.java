/*
 * Holds the state of one job and saves it to, or loads it from, a binary file. The constructor
 * stamps the creation time and a random UUID, and other code updates status, progress, error,
 * description and memory samples through the setters. writeJobState writes fixed-order fields
 * between two copies of `_magic`, using a temp file that is then copied over the target.
 * readJobState checks the file size and both markers before reading the fields back in the same
 * order. A static map gives one shared String instance per path.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class JobState {

    /**
     * Only the creation time gets the current clock; start, end and progress times are set to 0.
     * The table shows 0 as a blank, meaning "not set yet".
     */
    public JobState() {
        _creationTime = new Date();
        _startTime = new Date();
        _endTime = new Date();
        _timeAtPercentDone = new Date();
        _startTime.setTime(0);
        _startTime.setTime(0);
        _endTime.setTime(0);
        _timeAtPercentDone.setTime(0);
        // Create unique id for this job
        UUID uuid = UUID.randomUUID();
        // The job ID comes from a random UUID, so each new JobState gets its own ID; readJobState
        // then replaces it with the stored one.
        _sJobID = uuid.toString();
    }  

    @Override
    public String toString() {
        // The label matches the table's "Kill Job" column header, which returns the JobState
        // itself as the cell value.
        return "Kill Job";
    }
    
    public String getWorkerDescription() {
        return _sWorkerDescription;
    }

    public void setWorkerDescription(String sValue) {
        _sWorkerDescription = sValue;
    }

    public JobStatus getStatus() {
        return _status;
    }  
    
    public void setStatus(JobStatus status) {
        _status = status;
    }

    public Exception getLastError() {
        return _lastError;
    }
    
    public void setLastError(Exception error) {
       _lastError = error;
    }  
    
    public String getDescription() {
        return _sDescription;
    }
    
    public ArrayList<MemoryAtTime> getMemoryAtTime() {
        return _memoryAtTime;
    }

    public Date getCreationTime() {
        return _creationTime;
    }      
    
    public Date getStartTime() {
        return _startTime;
    }

    public void setStartTime(Date startTime) {
        _startTime = startTime;
    }
    
    public Date getEndTime() {
        return _endTime;
    }

    public void setEndTime(Date endTime) {
        _endTime = endTime;
    }
    
    public Date getTimeAtPercentDone() {
        return _timeAtPercentDone;
    }

    /**
     * Percent and time are stored together; the table measures elapsed time up to this time and
     * bases its remaining-time estimate on the pair.
     */
    public void setPercentDone(double dPercentDone, Date time) {
        _dPercentDone = dPercentDone;
        _timeAtPercentDone = time;
    }
    
    public double getPercentDone() {
        return _dPercentDone;
    }
    
    /**
     * The order of fields written here must stay exactly the same as the order readJobState reads
     * them. writeUTF throws on a null string, so the worker description and description must not
     * be null.
     */
    public static void writeJobState(String sFilePath, JobState js) throws Exception {
        FileOutputStream fileOutputStream = null;
        try {
            // Get data as bytes
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The same marker is written first and last, so a reader can tell a complete record
            // from a truncated one.
            dataOutputStream.writeInt(_magic);
            dataOutputStream.writeUTF(js.getJobID());
            dataOutputStream.writeUTF(js.getWorkerDescription());
            // Status is stored by its enum name and read back with valueOf, so renaming a
            // JobStatus constant makes older files unreadable.
            dataOutputStream.writeUTF(js.getJobStatus().toString());
            dataOutputStream.writeLong(js.getCreationTime().getTime());
            dataOutputStream.writeLong(js.getStartTime().getTime());
            dataOutputStream.writeLong(js.getEndTime().getTime());
            dataOutputStream.writeLong(js.getTimeAtPercentDone().getTime());
            dataOutputStream.writeBoolean(js.getIsHalted());
            dataOutputStream.writeDouble(js.getPercentDone());
            dataOutputStream.writeUTF(js.getDescription());
            // Write stats
            int nMemoryDescriptions = js.getMemoryAtTime().size();
            dataOutputStream.writeInt(nMemoryDescriptions);
            for (int i = 0; i < nMemoryDescriptions; i++) {
                MemoryAtTime m = js.getMemoryAtTime().get(i);
                dataOutputStream.writeLong(m.Memory);
                dataOutputStream.writeLong(m.Time);
            }
            // Write last error
            boolean bHasError = (js._lastError != null);
            // A flag, then the length of the Java-serialized exception, then its bytes; the reader
            // uses the length to size its buffer.
            dataOutputStream.writeBoolean(bHasError);
            if (bHasError) {
                ByteArrayOutputStream exceptionByteStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOut = new ObjectOutputStream(exceptionByteStream);
                objectOut.writeObject(js._lastError);
                objectOut.close();
                byte[] bytes = exceptionByteStream.toByteArray();
                int nBytes = bytes.length;
                dataOutputStream.writeInt(nBytes);
                dataOutputStream.write(bytes);
            }
            // End of state
            dataOutputStream.writeInt(_magic);
            dataOutputStream.close();
            // Write to a temp file first, then copy it over the target file
            String sTempFilePath = sFilePath + ".tmp";
            File fFile = new File(sTempFilePath);
            int index = 1;
            while (fFile.exists()) {
                sTempFilePath = sFilePath + ".tmp" + Integer.toString(index);
                fFile = new File(sTempFilePath);
                index++;
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            // Write as bytes
            fileOutputStream = new FileOutputStream(sTempFilePath);
            fileOutputStream.write(data, 0, data.length);
            fileOutputStream.close();         
            fileOutputStream = null;
            Path FROM = Paths.get(sTempFilePath);
            Path TO = Paths.get(sFilePath);
            //overwrite existing file, if exists
            CopyOption[] options = new CopyOption[]{
              StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.COPY_ATTRIBUTES
            }; 
            // The target is only replaced after the whole record is already on disk in the temp
            // file; the temp file is deleted afterwards.
            Files.copy(FROM, TO, options);
            fFile.delete();
        }
        catch (Exception error) {
            // Any failure closes the file stream if it is open, reports the error to
            // ExceptionMonitor and rethrows it to the caller.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            ExceptionMonitor.add(error);
            throw error;
        }
    }  
    
    public static void copyFile(String sFrom, String sTo) {

    }
    
    /**
     * Equal path strings always get back the same String instance, the one passed on the first
     * call. Access is synchronized on the shared map, so concurrent first calls register a path
     * only once.
     */
    public static String getRegisteredFilePath(String sFilePath) {
        synchronized (_pathStringMap) {
            String sRegisteredFilePath = _pathStringMap.get(sFilePath);
            if (sRegisteredFilePath == null) {
                // Register path for first time
                _pathStringMap.put(sFilePath, sFilePath);
                sRegisteredFilePath = sFilePath;
            }
            return sRegisteredFilePath;
        }
    }
    
    /**
     * Returns null for files that are too short, only partly read, or missing either marker. Parse
     * errors, such as an unknown status name, are logged and rethrown.
     */
    public static JobState readJobState(String sFilePath) throws Exception {

        JobState jobInfo = null;
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            jobInfo = new JobState();
            int nMinBytes = 48;
            File fFile = new File(sFilePath);
            fileInputStream = new FileInputStream(sFilePath);
            int nFileBytes = (int)fFile.length();
            // Files below the minimum size are treated as incomplete and give null rather than an
            // exception.
            if (nFileBytes < nMinBytes) {
                fileInputStream.close();
                return null;
            }
            byte[] fileBytes = new byte[nFileBytes];
            int nBytesRead = fileInputStream.read(fileBytes, 0, nFileBytes);
            if (nBytesRead != nFileBytes) {
                fileInputStream.close();
                return null;
            }
            fileInputStream.close();
            fileInputStream = null;
            byteArrayInputStream = new ByteArrayInputStream(fileBytes);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            int magic = dataInputStream.readInt();
            if (magic != _magic) {
                return null;
            }
            // Check for our complete data record
            dataInputStream.reset();
            dataInputStream.skipBytes(nFileBytes-4);
            magic = dataInputStream.readInt();
            if (magic != _magic) {
                return null;
            }
            // Rewinds again and reads past the leading marker, so the field reads below start
            // right after it.
            dataInputStream.reset();
            magic = dataInputStream.readInt();
            // Read in the data
            boolean bValidPrivateData = (magic == _magic);
            if (bValidPrivateData) {
                jobInfo._sJobID = dataInputStream.readUTF();
                jobInfo._sWorkerDescription = dataInputStream.readUTF();
                String sJobStatus = dataInputStream.readUTF();
                // valueOf throws if the stored name is not a JobStatus constant; the catch below
                // logs and rethrows that error.
                jobInfo._status = JobStatus.valueOf(sJobStatus);
                long lCreationTime = dataInputStream.readLong();
                long lStartTime = dataInputStream.readLong();
                long lEndTime = dataInputStream.readLong();
                long lTimeAtPercentDone = dataInputStream.readLong();
                jobInfo._creationTime = new Date(lCreationTime);
                jobInfo._startTime = new Date(lStartTime);
                jobInfo._endTime = new Date(lEndTime);
                jobInfo._timeAtPercentDone = new Date(lTimeAtPercentDone);
                jobInfo._bHalted = dataInputStream.readBoolean();
                jobInfo._dPercentDone = dataInputStream.readDouble();
                jobInfo._sDescription = dataInputStream.readUTF();
                // Read stats
                int nMemoryAtTimes = dataInputStream.readInt();
                for (int i = 0; i < nMemoryAtTimes; i++) {
                    long lMemory = dataInputStream.readLong();
                    long lTime = dataInputStream.readLong();
                    MemoryAtTime m = new MemoryAtTime(lMemory, lTime);
                    jobInfo._memoryAtTime.add(m);
                }
                // Read last error
                boolean bHasError = dataInputStream.readBoolean();
                if (bHasError) {
                    int nBytes = dataInputStream.readInt();
                    byte[] bytes = new byte[nBytes];
                    // The stored length sets how many bytes are taken for the serialized exception
                    // before it is deserialized and cast to Exception.
                    dataInputStream.read(bytes, 0, nBytes);
                    ByteArrayInputStream exceptionByteStream = new ByteArrayInputStream(bytes);
                    ObjectInputStream objectIn = new ObjectInputStream(exceptionByteStream);
                    jobInfo._lastError = (Exception)objectIn.readObject();
                }
                // Should get end of state here
                magic = dataInputStream.readInt();
                if (magic == _magic) {
                    return jobInfo;
                }
                else {
                    return null;
                }
            }
            else {
                throw new Exception("invalid magic for file : " + sFilePath);
            }
        }
        catch (Exception error) {
            // Close any open streams
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * The description keeps only the newest message; getDescription and the table's Message column
     * show it while the job is Working.
     */
    public void addMessageLevel1(String sMessage, Date date) {
        new MessageAtTime(sMessage, date.getTime());
        _sDescription = sMessage;
    }
    
    /**
     * Samples are kept in the order they are added, and that order is written to the file and
     * restored from it.
     */
    public void addMemoryAtTime(long lMemory, long lTime) {
        MemoryAtTime mt = new MemoryAtTime(lMemory, lTime);
        _memoryAtTime.add(mt);
    }
    
    public String getJobID() {
        return _sJobID;
    }

    public boolean getIsHalted() {
        return _bHalted;
    }

    public void setIsHalted(boolean bIsHalted) {
        _bHalted = bIsHalted;
    }

    /**
     * Reads and writes the same `_status` field as getStatus and setStatus.
     */
    public JobStatus getJobStatus() {
        return _status;
    }

    public void setJobStatus(JobStatus status) {
        _status = status;
    }
    
    /**
     * The marker that starts and ends every saved record; changing it makes existing files read as
     * null.
     */
    static int _magic = 62321;
    /**
     * Shared by all instances and guarded by synchronizing on the map itself in
     * getRegisteredFilePath.
     */
    static HashMap<String, String> _pathStringMap = new  HashMap<String, String>();   
    /**
     * New jobs start as Created until a caller sets another status.
     */
    JobStatus _status = JobStatus.Created;
    Date _startTime;
    Date _endTime;
    Date _creationTime;
    boolean _bHalted = false;
    double _dPercentDone = 0;
    Date _timeAtPercentDone;
    String _sJobID = "";
    String _sWorkerDescription = "";
    Exception _lastError = null;
    String _sDescription = "";
    ArrayList<MemoryAtTime> _memoryAtTime = new ArrayList<MemoryAtTime>();
}
