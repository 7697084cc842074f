package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.protocol.util.NTPT3Constants;
import com.alnolix.ntpt3.protocol.util.Utils;
import com.alnolix.ntpt3.session.ExecutionStatus;
import com.alnolix.ntpt3.session.TerminalFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Contains the answer of the terminal to a list directory request message.
 * Besides the execution status, the ListFileReplyMessage contains a list of files
 * and directories available on the requested folder.
 *
 */
public class ListFilesReplyMessage extends ReceivedMessage {
    private ExecutionStatus executionStatus = null; 
    private List<TerminalFile> fileList = new ArrayList<TerminalFile>();

    
    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public ListFilesReplyMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * It retrieves the execution status of the list directory operation and the list of the
     * files contained in the directory. The list is used to fill the field fileList.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "List files reply (35H)");

        // Header is a 2-byte type, a 1-byte status and a 4-byte entry count. The count is wider
        // than the 1-byte job count of the job list reply.
        setMessageTypeValue(parser.readInt(2));
        int code = parser.readInt(1);
        executionStatus = ExecutionStatus.getExecutionStatusByCode(code);
        int length = parser.readInt(4);
        for (int i=0; i< length; i++) {
                String fileName = parser.readVariableString();
                int fileType = parser.readInt(1);
                // Only bit 0 of the type byte is tested: set means a file, clear means a
                // directory.
                boolean isFile = (fileType & 0x01) > 0;
                int fileSize = parser.readInt(4);
                int fileProps = parser.readInt(1); 
                // Permission bits are 0x01 read, 0x02 write and 0x04 execute. For example, 0x05
                // gives readable and executable but not writable.
                boolean readable = (fileProps & 0x01) > 0 ;
                boolean writable = (fileProps & 0x02) > 0;
                boolean executable = (fileProps & 0x04) > 0;
                // The date here is 19 characters, not the 24 of the job list reply. A wrong width
                // misaligns every later entry.
                String fileModification = parser.readString(19);
                Calendar calendar = null;
                // A bad date does not abort the listing. The entry gets time 0, the Unix epoch,
                // and a warning is logged.
                try {
                    calendar = Utils.parseCalendarDate(fileModification);
                } catch (Exception e) {
                    // Date parsing error gives 1970.
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(0);
                    NTPT3Constants.getLogger().warning(e.getMessage());
                }
                TerminalFile file = new TerminalFile(fileName, isFile, fileSize, readable, writable, executable, calendar);
                this.fileList.add(file);
        }
    }


    @Override
    public String toString() {
        // Digit count of the largest size, at least 1, so that sizes line up. For example, sizes 7
        // and 12345 give a width of 5.
        int sizeSize = 1;
        for (TerminalFile file : fileList) {
            int pad =String.valueOf(file.getSize()).length();
            if (pad > sizeSize) sizeSize = pad;
        }
        String files = "";
        for (TerminalFile file : this.fileList) {
            files += "\n" + file.toString(sizeSize);
        }
        return "ListFilesReplyMessage [executionStatus=" + executionStatus
                + ", fileList=" + files + "]";
    }

    /**
     * Returns the execution status of the list directory operation.
     * The list of the files contained in the directory
     * is available by calling {@link ListFilesReplyMessage#getFileList()}.  
     * @return the result of the directory listing operation.
     */
    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * Returns the list of file (or sub-directory) contained in the folder listed by the request. 
     * @return the list of file (or sub-directory) contained in the folder listed by the request. 
     */
    public List<TerminalFile> getFileList() {
        return fileList;
    }
}
