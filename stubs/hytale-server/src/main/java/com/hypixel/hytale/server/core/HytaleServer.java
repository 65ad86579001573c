// Stand-in for the Hytale server: its shared scheduler, and the start of the console host.
package com.hypixel.hytale.server.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1, task -> {
        Thread t = new Thread(task, "HytaleServer-Scheduler");
        t.setDaemon(true);
        return t;
    });

    private HytaleServer() {}

    /** java -jar hytale-server-standin-console.jar PLUGIN.jar, then one console line a line on standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar hytale-server-standin-0.1.0-console.jar <plugin.jar>");
            System.exit(2);
        }
        URL jar = new File(args[0]).toURI().toURL();
        Console console = new Console(System.out);
        console.load(new URLClassLoader(new URL[] {jar}, HytaleServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("> " + line);
            if (!console.run(line)) break;
        }
        console.stop();
    }
}
