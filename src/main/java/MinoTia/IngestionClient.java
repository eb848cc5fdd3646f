/*
 * Command-line entry point that reads the operation from the first argument and either creates an
 * ingestion job or uploads files through IngestionHttpClient; the other recognized operations only
 * print their own name. main builds one client, points ZipUtil's log at the client's log, and for
 * upload resolves a path, optionally zips it, then passes a file array to uploadFiles, which walks
 * directories recursively and posts each file on its own. Exit code 4 covers no arguments, bad
 * usage, unknown commands, client construction errors and job creation failures, while 8 covers a
 * missing path or a zip error.
 */
package MinoTia;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class IngestionClient {

    public static final String VERSION = "Version 1.0.1";
    /**
     * These operation names are used as case labels in main's switch, so they must stay
     * compile-time String constants.
     */
    public static final String UPLOAD = "upload";
    public static final String CREATE = "create";
    public static final String LISTJOBS = "list";
    public static final String DELETEJOB = "delete";
    public static final String DELETEDIR = "deletedir";
    public static final String EXECUTEJOB = "execute";

    public static void printErrorMessage() {

        System.out.println(VERSION + "\n" +
                "Usage: cmd <operation> [parameters...])\n\n   where operation is one of: {" +
                CREATE + ", " +
                UPLOAD + ", " +
                LISTJOBS + ", " +
                DELETEJOB + "}" +
                "\n   and parameters are supplied as required" +
                "\n\ne.g. Usage: cmd upload <job_id> <directory|file>"
        );

    }

    public boolean prep_import(String filespec) {
        return true;
    }

    // Upload each file individually, recursing into directories
    private static void uploadFiles (File[] fa, IngestionHttpClient client) {
        // listFiles returns null for an unreadable directory, which then fails like a file
        // while the rest go on.
        if (fa == null) {
            System.out.println("Fail");
            return;
        }
        // Each entry is handled on its own, so one failed post prints Fail and the loop goes on
        // with the next file.
        for (int i = 0; i < fa.length; i++) {
            if (fa[i].isDirectory()) {
                System.out.println(fa[i].getAbsolutePath() + " is a directory; recursing...");
                uploadFiles(fa[i].listFiles(), client);
            }
            else {
                System.out.println("Uploading " + fa[i].getAbsolutePath());
                // The boolean result is only reported as Success or Fail. It never changes the
                // exit code, so a run with failed uploads still finishes normally.
                if (client.multipartPostOperation( fa[i].getAbsolutePath(),
                        "upload/audit-data",
                        "",
                        200,
                        "Multipart Post",
                        false )) {
                    System.out.println("Success");
                }
                else {
                    System.out.println("Fail");
                }
            }
        }
    }

    public static void main(String[] args) {

        Gson gson = new Gson();
        // With no arguments there is no operation to read, so args[0] below would throw. Printing
        // usage and exiting with 4 avoids that.
        if (args.length == 0) {
            printErrorMessage();
            System.exit(4);
        }

        // Starting at null keeps the compiler satisfied. The catch exits, so every later use sees
        // a constructed client.
        IngestionHttpClient client = null;
        // If construction throws, the error is printed and the process exits with 4.
        try {
            client = new IngestionHttpClient();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | JSONException e) {
            e.printStackTrace();
            System.exit(4);
        }
        // Wire the log stuff together
        ZipUtil.log = IngestionHttpClient.log;
        // initialize types class
        IngestionTypes iTypes = new IngestionTypes();

        switch (args[0]) {
            case IngestionClient.CREATE:
                System.out.println(IngestionClient.CREATE);
                IngestionTypes.IngestionJobResult jr = null;
                // IngestionJobSubmit is an inner class, so it needs the iTypes instance created
                // above as its enclosing object.
                IngestionTypes.IngestionJobSubmit jobsubmit = iTypes.new IngestionJobSubmit();
                jobsubmit.name = "My job test";
                // A JSONException is printed and leaves jr null, so it ends in the null check
                // below with exit code 4.
                try {
                    jr = client.createJob(gson.toJson(jobsubmit));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jr == null) {
                    System.out.println("Job creation failed...");
                    System.exit(4);
                }
                // A nonzero status counts as failure. Success breaks out silently with exit code
                // 0.
                if (jr.status != 0) {
                    System.out.println("Job creation failed with status: " + jr.status + " and reason " + jr.message);
                    System.exit(4);
                }
                break;

            case IngestionClient.UPLOAD:
                System.out.println(IngestionClient.UPLOAD);
                // Validate command
                if (args.length != 3 && args.length != 2)
                {
                    // Two arguments means upload from the client's sourceDirectory, and three
                    // means upload the given path. For example, cmd upload 42 is accepted, but cmd
                    // upload alone exits with 4.
                    System.out.println(IngestionClient.VERSION + "\n" +
                    "Usage: cmd upload <job_id> <directory|file>\n" +
                    " OR cmd upload <job_id>"
                    );
                    System.exit(4);
                }
                String filename = null;
                File f = null;
                if (args.length == 2) {
                    filename = client.sourceDirectory;
                }
                else {
                    filename = args[2];
                }
                f = new File(filename);
                if (!f.exists())
                {
                    System.out.println(filename + " does not exist; fatal!");
                    // A missing path, or one that can't be zipped, exits with 8. Usage and
                    // job-creation failures exit with 4, so callers can tell the two cases apart.
                    System.exit(8);
                }
                // The surrounding spaces let this word drop straight between the message text and
                // the filename.
                String objectType = f.isDirectory() ? " directory " : " file ";
                File toUpload = null;
                // When sendZipOnly is set, a directory is zipped into client.zipName with the
                // pattern ".*" and a single file is zipped alone. Either way one zip file becomes
                // the single upload.
                if (client.sendZipOnly) {
                    System.out.println("Request to zip up and transfer contents of" + objectType + filename);
                    if (f.isDirectory()) {
                        try {
                            toUpload = ZipUtil.zipDirectoryToFile(f, client.zipName, ".*");
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.exit(8);
                        }
                    } else {
                        try {
                            toUpload = ZipUtil.zipFile(f);
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.exit(8);
                        }
                    }
                }
                else {
                    System.out.println("Contents of" + objectType + filename + " will be uploaded individually.");
                    toUpload = f;
                }
                File[] fa = null;
                // With sendZipOnly off, toUpload is the original path, so a directory lists only its
                // top level and uploadFiles recurses from there.
                if (toUpload.isDirectory()) {
                    System.out.println("Implicit directory upload for " + filename);
                    fa = toUpload.listFiles();
                }
                else {
                    // Wrapping a single file in a one-element array lets uploadFiles handle a file
                    // and a directory listing the same way.
                    fa = new File[1];
                    fa[0] = toUpload;
                }

                uploadFiles(fa, client);
                break;
            // list, delete, execute and deletedir only echo their name and exit normally, without
            // contacting the client.
            case IngestionClient.LISTJOBS:
                System.out.println(IngestionClient.LISTJOBS);
                break;
            case IngestionClient.DELETEJOB:
                System.out.println(IngestionClient.DELETEJOB);
                break;

            case IngestionClient.EXECUTEJOB:
                System.out.println(IngestionClient.EXECUTEJOB);
                break;

            case IngestionClient.DELETEDIR:
                System.out.println(IngestionClient.DELETEDIR);
                break;

            // Any other first argument prints usage and exits with 4, the same code used for usage
            // errors.
            default:
                System.out.println("Unrecognized command " + args[0]);
                printErrorMessage();
                System.exit(4);

        }

    }
}
