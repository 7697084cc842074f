package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.session.ExecutionStatus;
import com.alnolix.ntpt3.session.TIStringListCommandResult;

import java.util.ArrayList;
import java.util.List;

public class TIStringListCommandResultImpl extends TIStringListCommandResult {
    private static final long serialVersionUID = -5967496194099353600L;
    private List<String> list = new ArrayList<String>();

    /**
     * @param executionStatus the execution status of the command
     * @param message Comment with the execution status, may contain error information in english, not meant for the end user. 
     * @param info the binary string list
     */
    public TIStringListCommandResultImpl(ExecutionStatus executionStatus,
            String message, byte[] info) {
        super(executionStatus, message, info);
        
        // On success, null or zero-length info leaves the list empty instead of failing.
        if (executionStatus == ExecutionStatus.SUCCESS 
                && info != null 
                && info.length != 0) {
            MessageParsingHelper parser = new MessageParsingHelper(info, "String list");
            try {
                // A one-byte count is followed by that many length-prefixed strings.
                int size = parser.readInt(1);
                for (int i=0 ; i < size ; i++) {
                    list.add(parser.readVariableString());
                }
            } catch (NTPT3ProtocolException e) {
                this.message = message + e.getMessage();
                this.executionStatus = ExecutionStatus.OTHER_FAILURE;
            }
        }
    }

    /**
     * If the execution status is {@link ExecutionStatus#SUCCESS},
     * returns the values read from the command result.
     * @return the possible values. 
     */
    public List<String> getList() {
        // Returns the object's own list, not a copy.
        return this.list;
    }
}
