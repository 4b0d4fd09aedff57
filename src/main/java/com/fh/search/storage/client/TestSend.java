/*
 * A command-line load driver: it reads every file under a directory into memory and pushes each
 * one to a storage cluster as a StorageEntity through one shared StorageClient. main parses the
 * commons-cli options, configures the client and calls init() before any send, and fills a
 * path-to-bytes map with SetConentMap. It then starts SendThreads and sends from the main thread
 * as well, with SendData walking directories, skipping .hdr files, picking a MIME type from the
 * extension and threading a running counter through its return value. It exits once the client's
 * cache count reaches zero.
 */
package com.fh.search.storage.client;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSend {

    public static Logger logger = LoggerFactory.getLogger(TestSend.class);
    /**
     * One client instance is shared by main, SendData, PrintSpeedThread and every SendThread, so
     * all of their sends go through the same connection settings and cache.
     */
    static StorageClient client = new StorageClient();

    public static void main(String[] args) throws Exception {

        CommandLineParser parser = new BasicParser();
        Options options = new Options();
        options.addOption("h", "help", false, "help information");
        options.addOption("p", "dataPath", true, "Must write the dataPath");
        options.addOption("ip", "ip+port", true, "can set the ip and port(default 127.0.0.1:1860)");
        options.addOption("n", "sendCount", true, "can set the sendCount(default 1)");
        options.addOption("i", "sendInteval", true, "can set the sendInteval(default 0)");
        options.addOption("sub", "subThreadCount", true, "can set the subThreadCount(default 0)");
        options.addOption("s", "setMin_CompressSize", true, "can set the Min_CompressSize(default 100B)");
        options.addOption("sx", "setMax_CompressSize", true, "can set the Max_CompressSize(default no limit)");
        options.addOption("t", "MaxPackageCachedTime", true, "can set the MaxPackageCachedTime(default 300s)");
        CommandLine cl = parser.parse(options, args);

        if (cl.hasOption("h")) {
            HelpFormatter hf = new HelpFormatter();
            hf.printHelp("Options", options);
            return;
        }

        // -p is effectively required: without it dataPath is null and new File(dataPath) throws
        // NullPointerException; it must also name a directory, or listFiles returns null and the
        // loop below fails.
        String dataPath = cl.getOptionValue("p");

        String ipandport = "127.0.0.1:1860";
        if (cl.hasOption("ip")) {
            ipandport = cl.getOptionValue("ip");
        }
        long sendCount = 1L;
        if (cl.hasOption("n")) {
            String string_sendCount = cl.getOptionValue("n");
            sendCount = Long.valueOf(string_sendCount.trim());
        }
        long sendInteval = 0L;
        if (cl.hasOption("i")) {
            String string_sendInteval = cl.getOptionValue("i");
            sendInteval = Long.valueOf(string_sendInteval.trim());
        }
        int subThreadCount = 0;
        if (cl.hasOption("sub")) {
            String string_subThreadCount = cl.getOptionValue("sub");
            subThreadCount = Integer.valueOf(string_subThreadCount.trim());
        }
        // Defaults to 0 when -s is absent; the value is passed unchanged to setCompressSize
        // together with the -sx bound.
        long setMin_CompressSize = 0;
        if (cl.hasOption("s")) {
            String string_setCompressSize = cl.getOptionValue("s");
            setMin_CompressSize = Long.parseLong(string_setCompressSize.trim());
        }

        long setMax_CompressSize = 0;
        if (cl.hasOption("sx")) {
            String string_setCompressSize = cl.getOptionValue("sx");
            setMax_CompressSize = Long.parseLong(string_setCompressSize.trim());
        }
        long MaxPackageCachedTime = 300000;
        if (cl.hasOption("t")) {
            String string_MaxPackageCachedTime = cl.getOptionValue("t");
            MaxPackageCachedTime = Long.parseLong(string_MaxPackageCachedTime.trim());
        }

        // The minimum package size is fixed at 4194304 (4 × 1024 × 1024) whatever options are
        // given.
        client.setMinPackageSize(4194304L);
        client.setMaxPackageCachedTime(MaxPackageCachedTime);
        client.setClusterManagerConnectionString(ipandport);
        client.setReturnFlag(StorageClient.ReturnFlag.RETURN_URL);
        client.setReturnFileName(true);

        // init runs after every setter so that the connection string, flags and package limits are
        // in place when the client starts.
        client.init();

        File[] files = new File(dataPath).listFiles();

        // Started before any send so the speed printer sees the whole run.
        PrintSpeedThread thread = new PrintSpeedThread(client);
        thread.start();
        String fileID = null;
        String name = null;
        // Keyed by File.getPath(), the same key SendData uses to look content up, so both must
        // build paths from the same dataPath string.
        Map<String, byte[]> contentMap = new HashMap<String, byte[]>();
        for (File f : files) {
            SetConentMap(f, contentMap);
            if (!f.isDirectory()) {
                contentMap.put(f.getPath(), FileUtils.readFileToByteArray(f));
            }
        }


        long counter = 0;
        // With the default subThreadCount of 0 the array is empty, no extra threads start and only
        // the main thread sends.
        SendThread[] threads = new SendThread[subThreadCount];
        for (int N = 0; N < subThreadCount; N++) {
            SendThread t = new SendThread(client, sendCount, files, contentMap, sendInteval, setMin_CompressSize, setMax_CompressSize, name, counter, fileID);
            t.start();
            threads[N] = t;
        }

        for (int i = 0; i < sendCount; i++) {
            for (File f : files) {
                // counter comes back through the return value because Java passes the long by
                // value; fileID and name are reassigned inside SendData but those changes never
                // reach this loop.
                counter = SendData(f, contentMap, fileID, sendInteval, name, counter, setMin_CompressSize, setMax_CompressSize);
            }
        }

        for (SendThread t : threads) {
            t.join();
        }
        // wait until the client has flushed every cached package
        while (client.getCacheCount() > 0) {
            // Polls every 10 seconds, so exit can come up to 10 seconds after the cache has
            // emptied.
            Thread.sleep(10000);
        }


        // System.exit ends the JVM even while PrintSpeedThread or other threads are still running.
        System.exit(0);
    }

    /**
     * Recursively loads each regular file beneath f into contentMap under its path; a file reached
     * twice overwrites its own entry, and if listFiles returns null on an I/O error the loop
     * throws NullPointerException.
     */
    static void SetConentMap(File f, Map<String, byte[]> contentMap) throws IOException {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File ff : files) {
                SetConentMap(ff, contentMap);
            }
        } else {
            contentMap.put(f.getPath(), FileUtils.readFileToByteArray(f));
        }
    }


    /**
     * Depth-first over f, sending each non-.hdr file once and returning the updated counter; .hdr
     * files are neither sent nor counted.
     */
    static long SendData(File f, Map<String, byte[]> contentMap, String fileID, long sendInteval, String name, long counter, long setMin_CompressSize, long setMax_CompressSize) throws IOException {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File ff : files) {
                counter = SendData(ff, contentMap, fileID, sendInteval, name, counter, setMin_CompressSize, setMax_CompressSize);
            }
        } else {
            if (f.getName().endsWith(".hdr")) {
                return counter;
            } else {
                StorageEntity file = new StorageEntity();

                if (f.getName().endsWith(".http") || f.getName().endsWith(".eml") || f.getName().endsWith(".im")) {
                    // Only .http, .eml and .im files get a type, the text after the last dot, e.g.
                    // "mail.eml" gives "eml"; .im files still fall through to
                    // application/octet-stream below.
                    file.setType(f.getName().substring(f.getName().lastIndexOf('.') + 1));
                }

                if (f.getName().endsWith(".http"))
                    file.setMimeType("application/http");
                else if (f.getName().endsWith(".eml")) {
                    file.setMimeType("message/rfc822");
                } else if (f.getName().endsWith(".pdf"))
                    file.setMimeType("application/pdf");
                else if (f.getName().endsWith(".chm"))
                    file.setMimeType("application/chm");
                else if (f.getName().endsWith(".rar"))
                    file.setMimeType("application/x-rar");
                else if (f.getName().endsWith(".zip"))
                    file.setMimeType("application/x-zip");
                else if (f.getName().endsWith(".txt"))
                    file.setMimeType("text/plain");
                else if (f.getName().endsWith(".doc") || f.getName().endsWith(".docx"))
                    file.setMimeType("application/msword");
                else if (f.getName().endsWith(".xls") || f.getName().endsWith(".xlsx"))
                    file.setMimeType("application/vnd.ms-excel");
                else if (f.getName().endsWith(".ppt") || f.getName().endsWith(".pptx"))
                    file.setMimeType("application/vnd.ms-powerpoint");
                else if (f.getName().endsWith(".jpg") || f.getName().endsWith(".jpeg"))
                    file.setMimeType("image/jpeg");
                else if (f.getName().endsWith(".png"))
                    file.setMimeType("image/png");
                else if (f.getName().endsWith(".bmp"))
                    file.setMimeType("image/bmp");
                else if (f.getName().endsWith(".tif") || f.getName().endsWith(".tiff"))
                    file.setMimeType("image/tiff");
                else
                    file.setMimeType("application/octet-stream");
                file.setCompressSize(setMin_CompressSize, setMax_CompressSize);
                // If a file was created after the content scan, the lookup returns null and the
                // entity gets no content.
                file.setContent(contentMap.get(f.getPath()));
                // Incremented before sending, so a send that throws is still counted.
                counter++;
                file.setFileName(f.getName());
                file.setCapturetime(new Date());

                try {
                    fileID = client.sendFile(file);
                    if (sendInteval > 0) {
                        // The pause follows only a send that returned normally, because an
                        // exception jumps straight to the catch.
                        Thread.sleep(sendInteval);
                    }

                    name = f.getName();
                    // main sets RETURN_URL, so the else branch is the one taken unless the flag
                    // changes elsewhere.
                    if (client.getReturnFlag().equals(StorageClient.ReturnFlag.RETURN_FILEID)) {
                        logger.info("send " + counter + ", " + name + "\thttp://www.storage-host.example:1980/fs/" + fileID);
                        // At each multiple of 2500 (2500, 5000, …) the same line is logged a
                        // second time, making progress marks easy to find.
                        if (counter % 2500 == 0) {

                            logger.info("send " + counter + ", " + name + "\thttp://www.storage-host.example:1980/fs/" + fileID);
                        }
                    } else {
                        logger.info("send " + counter + ", " + name + "\t" + fileID);
                        if (counter % 2500 == 0) {

                            logger.info("send " + counter + ", " + name + "\t" + fileID);
                        }
                    }
                } catch (Exception e) {
                    // The exception is logged and swallowed so one failed file doesn't stop the
                    // rest of the walk.
                    logger.error("send " + f.getName() + " error", e);
                }
            }
        }
        return counter;
    }

    /**
     * Builds an entity holding the whole file's bytes with the file name stored as the "name" meta
     * entry, without MIME type, type or compression bounds.
     */
    static StorageEntity getEntity(File f) throws IOException {
        StorageEntity file = new StorageEntity();
        file.setContent(FileUtils.readFileToByteArray(f));
        file.setMeta("name", f.getName());
        return file;
    }

}
