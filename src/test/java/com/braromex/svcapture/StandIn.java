package com.braromex.svcapture;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the stand-in server of stubs/ once per JVM, on 127.0.0.1, and gives its two URLs.
 * Its trust store lands in target/stub, where the surefire argLine points javax.net.ssl.trustStore.
 */
public final class StandIn {

    public static String cloudUrl;
    public static String serviceUrl;
    private static Process process;
    /** 0 (any free port) until the first start; a restart keeps the ports, as the app holds the URLs. */
    private static int cloudPort, servicePort;

    private StandIn() {}

    public static synchronized void start() throws IOException {
        if (process != null && process.isAlive()) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/server.py", "--dir", new File("target/stub").getAbsolutePath(),
                "--cloud-port", "" + cloudPort, "--service-port", "" + servicePort)
                .redirectError(new File("target/stub.log"))
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while (cloudUrl == null || serviceUrl == null) {
            String line = out.readLine();
            if (line == null) {
                throw new IOException("stand-in server did not start, see target/stub.log");
            }
            if (line.startsWith("cloud ")) {
                cloudUrl = line.substring(6).trim();
            } else if (line.startsWith("service ")) {
                serviceUrl = line.substring(8).trim();
            }
        }
        cloudPort = java.net.URI.create(cloudUrl).getPort();
        servicePort = java.net.URI.create(serviceUrl).getPort();
        Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
        cloudUrl = null;
        serviceUrl = null;
    }
}
