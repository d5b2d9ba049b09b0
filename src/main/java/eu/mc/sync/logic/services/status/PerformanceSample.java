package eu.mc.sync.logic.services.status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The performance figures of a server, one reading per metric.
 *
 * A set of optional values rather than a list of parameters because the readings may come from
 * different places, and what a platform cannot measure stays empty.
 */
public final class PerformanceSample {

    private Double tps;
    private Double mspt;
    private Integer memoryUsedMib;
    private Integer memoryMaxMib;
    private Integer chunks;
    private Integer entities;
    private Integer uptimeMinutes;

    private PerformanceSample() {
    }

    public static PerformanceSample builder() {
        return new PerformanceSample();
    }

    // The moment uptime is measured from: class loading, or the last markStart() call.
    private static volatile long startedAtNanos = System.nanoTime();

    /** Marks the plugin as started, so uptime is measured from here rather than from class loading. */
    public static void markStart() {
        // The field is volatile, so ofJvm on another thread sees the new start time.
        startedAtNanos = System.nanoTime();
    }

    /**
     * What this JVM itself can weigh in on: the memory it uses and how long it runs. Both are
     * available even where the game tickrate is unknown.
     */
    public static PerformanceSample ofJvm() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the committed total minus free. With no heap limit, maxMemory is
        // Long.MAX_VALUE, which is over the int range in MiB, so memmax is then left out.
        return builder()
                .memory(runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory())
                .uptime(System.nanoTime() - startedAtNanos);
    }

    public PerformanceSample tps(double value) {
        // Capped at 20, the game's target tickrate.
        if (isUsable(value)) {
            // NaN, infinite and negative readings are ignored, leaving the field as it was. For
            // example, 23.7 is stored as 20.0.
            this.tps = Math.min(20.0d, value);
        }
        return this;
    }

    public PerformanceSample mspt(double value) {
        if (isUsable(value)) {
            this.mspt = value;
        }
        return this;
    }

    public PerformanceSample memory(long used, long max) {
        this.memoryUsedMib = mib(used);
        this.memoryMaxMib = mib(max);
        return this;
    }

    public PerformanceSample chunks(int value) {
        if (value >= 0) {
            this.chunks = value;
        }
        return this;
    }

    public PerformanceSample entities(int value) {
        if (value >= 0) {
            this.entities = value;
        }
        return this;
    }

    public PerformanceSample uptime(long durationNanos) {
        if (durationNanos >= 0) {
            // Integer division truncates, so 119 seconds counts as 1 minute.
            this.uptimeMinutes = (int) (durationNanos / 60_000_000_000L);
        }
        return this;
    }

    /** True when nothing was measured, which is worth telling apart from a measured zero. */
    public boolean isEmpty() {
        return values().isEmpty();
    }

    /** The measurements as short keyed values, only the ones that were taken. */
    public Map<String, String> values() {
        Map<String, String> values = new LinkedHashMap<>();
        // Insertion order is the order the fields appear in ServerReport.
        put(values, "tps", decimal(tps));
        put(values, "mspt", decimal(mspt));
        put(values, "memused", whole(memoryUsedMib));
        put(values, "memmax", whole(memoryMaxMib));
        put(values, "chunks", whole(chunks));
        put(values, "entities", whole(entities));
        put(values, "uptime", whole(uptimeMinutes));
        return Collections.unmodifiableMap(values);
    }

    /** The same map as {@link #values()}. */
    public Map<String, String> toMeta() {
        return values();
    }

    static String decimal(Double value) {
        // Locale.ROOT, so the decimal separator is always a dot.
        return value == null ? null : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String whole(Integer value) {
        return value == null ? null : String.valueOf(value);
    }

    private static void put(Map<String, String> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    private static Integer mib(long bytes) {
        // Zero or negative byte counts are left out rather than shown as 0. A positive count under
        // 1 MiB still yields 0.
        if (bytes <= 0) {
            return null;
        }
        long value = bytes / (1024L * 1024L);
        return value > Integer.MAX_VALUE ? null : (int) value;
    }

    private static boolean isUsable(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0.0d;
    }

}
