/*
 * Holds a process-wide file size cap, set in megabytes and clamped to 16–256, against which
 * accepts checks lengths.
 */
package dev.galrator.floatnote;

final class FileLimits {
    static final long HARD_MAX=256*1024*1024;
    private static volatile int megabytes=256;
    static void configure(int mb){megabytes=Math.max(16,Math.min(256,mb));}
    static long bytes(){return megabytes*1024L*1024L;}
    static int megabytes(){return megabytes;}
    static boolean accepts(long length){return length>=0&&length<=bytes();}
}
