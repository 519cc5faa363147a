/*
 * Stand-in for the script-bridge host's console (the host is served by no registry): prints its
 * arguments, separated by spaces, to standard output.
 */
package io.dcloud.uts;

public final class console {
    private console() {
    }

    public static void log(Object... args) {
        print("log", args);
    }

    public static void warn(Object... args) {
        print("warn", args);
    }

    private static void print(String level, Object[] args) {
        StringBuilder line = new StringBuilder("[console.").append(level).append("]");
        for (Object arg : args) line.append(' ').append(arg);
        System.out.println(line);
    }
}
