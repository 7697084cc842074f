/*
 * Runs a server that waits on a TCP port for one terminal, opens a session over the accepted
 * socket and takes it through one fixed sequence: identify the terminal, list its root directory,
 * upload the given file inside a job, download it back, list the jobs and close. The file's bytes,
 * modification time and target path are read before listening, so an unreadable file fails before
 * any terminal connects. Each step prints its status to standard output. Any exception ends the
 * program, and the try-with-resources still closes the listening socket.
 */
package com.alnolix.ntpt3.example;

import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3ClientType;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.identification.Version;
import com.alnolix.ntpt3.session.FileCompressionType;
import com.alnolix.ntpt3.session.GetFileCommandResult;
import com.alnolix.ntpt3.session.JobDescription;
import com.alnolix.ntpt3.session.ListCommandResult;
import com.alnolix.ntpt3.session.NTPT3DefaultLogger;
import com.alnolix.ntpt3.session.NTPT3Session;
import com.alnolix.ntpt3.session.NTPT3SessionFactory;
import com.alnolix.ntpt3.session.PutFileCommandResult;
import com.alnolix.ntpt3.session.TerminalFile;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Example of a terminal management server using the library: it accepts one terminal's call,
 * identifies it, lists its root directory, uploads a file in a job, downloads it back and lists
 * the jobs.
 */
public class Example {

    /**
     * Runs the example: Example PORT FILE.
     * @param args the port to listen on and the file to upload
     * @throws Exception if the exchange fails
     */
    public static void main(String[] args) throws Exception {
        // Both a port and a file are required; without them the program exits with code 2 before
        // touching any file or socket.
        if (args.length < 2) {
            System.err.println("Usage: Example PORT FILE");
            System.exit(2);
        }
        File file = new File(args[1]);
        byte[] data = Files.readAllBytes(file.toPath());
        // The file's last-modified time becomes the date sent with the upload.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(file.lastModified());
        // Target path on the terminal keeps only the file name, e.g. a local "tmp/app.cfg" becomes
        // "/upload/app.cfg".
        String path = "/upload/" + file.getName();

        // Port 0 lets the system pick a free port, which is why the message prints getLocalPort
        // rather than the argument.
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Waiting for a terminal on port " + server.getLocalPort() + "...");
            // Blocks until a terminal connects; only this single connection is served.
            Socket socket = server.accept();
            NTPT3Session session = NTPT3SessionFactory.createNTPT3Session(socket, new NTPT3DefaultLogger());

            // Identification runs before any other session command, and the terminal's reply
            // fields are printed as received.
            NTPT3SessionInformation info = session.identify(
                    new NTPT3Client("SERVER01", new Version("0100"), NTPT3ClientType.TMS, null, 0));
            System.out.println("Terminal: product " + info.getProductCode() + ", serial " + info.getSerialNumberCounter()
                    + ", protocol " + info.getProtocolVersion() + ", identification " + info.getIdentificationResult()
                    + ", application " + info.getCallingApplicationId() + " " + info.getCallingApplicationVersion()
                    + ", call medium " + info.getCallMedium());

            ListCommandResult list = session.list(true, true);
            System.out.println("Root directory (" + list.getExecutionStatus() + "):");
            for (TerminalFile entry : list.getFiles()) {
                System.out.println("  " + entry.toString(10));
            }

            session.startJob("EXAMPLE", "Example upload");
            // The upload sits between startJob and commitJob, and the bytes the session reports as
            // sent are printed next to the file length for comparison.
            PutFileCommandResult put = session.putFile(path, data, date, FileCompressionType.GZIP_FRAME, false);
            System.out.println("Upload of " + path + ": " + put.getExecutionStatus() + ", " + put.getBytesTransferred()
                    + " bytes sent for " + data.length);
            session.commitJob();

            // The download uses GZIP_FILE while the upload used GZIP_FRAME, so the byte comparison
            // below checks the round trip across both compression modes.
            GetFileCommandResult get = session.getFile(path, FileCompressionType.GZIP_FILE);
            System.out.println("Download of " + path + ": " + get.getExecutionStatus() + ", the bytes "
                    + (Arrays.equals(data, get.getFileContent()) ? "match" : "differ"));

            System.out.println("Jobs:");
            for (JobDescription job : session.listJobs().getJobList()) {
                System.out.println("  " + job);
            }
            session.close(false);
        }
    }
}
