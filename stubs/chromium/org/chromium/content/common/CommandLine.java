// Stands in for Chromium's CommandLine (plain stand-in: no network, no page rendering).
package org.chromium.content.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

/**
 * The engine's command line: the switches ("--name" or "--name=value") of a command-line file.
 */
public class CommandLine {
    private static final String SWITCH_PREFIX = "--";

    private static CommandLine sCommandLine;

    private final Set<String> mSwitches = new HashSet<String>();

    /**
     * @return whether the command line has been initialised
     */
    public static boolean isInitialized() {
        return sCommandLine != null;
    }

    /**
     * Initialises the command line from the switches in the file; none when it does not exist.
     */
    public static void initFromFile(String file) {
        CommandLine commandLine = new CommandLine();
        try (Scanner scanner = new Scanner(new File(file))) {
            while (scanner.hasNext()) {
                String arg = scanner.next();
                if (arg.startsWith(SWITCH_PREFIX)) {
                    commandLine.mSwitches.add(arg.substring(SWITCH_PREFIX.length()).split("=", 2)[0]);
                }
            }
        } catch (FileNotFoundException e) {
            // No file: no switches
        }
        sCommandLine = commandLine;
    }

    public static CommandLine getInstance() {
        return sCommandLine;
    }

    /**
     * @return whether the switch was given
     */
    public boolean hasSwitch(String name) {
        return mSwitches.contains(name);
    }
}
