package com.ixsavex.kos.commons.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for cleaner logging, allows for groups and dynamically changing the log level
 */
public final class Log {

    /**
     * The constant LEVEL_ERROR.
     */
    public static final String LEVEL_ERROR = "ERROR";
    /**
     * The constant LEVEL_WARN.
     */
    public static final String LEVEL_WARN  = "WARN";
    /**
     * The constant LEVEL_INFO.
     */
    public static final String LEVEL_INFO  = "INFO";
    /**
     * The constant LEVEL_DEBUG.
     */
    public static final String LEVEL_DEBUG = "DEBUG";
    /**
     * The constant LEVEL_TRACE.
     */
    public static final String LEVEL_TRACE = "TRACE";

    /**
     * The Classes by group.
     */
    private static Map<String, List<String>> classesByGroup = new ConcurrentHashMap<>();


    /**
     * The Groups by class.
     */
    private static Map<String, List<String>> groupsByClass = new ConcurrentHashMap<>();

    /**
     * The Group overrides.
     */
    private static Map<String, Level> groupOverrides = new ConcurrentHashMap<>();

    /**
     * The Class overrides.
     */
    private static Map<String, Level> classOverrides = new ConcurrentHashMap<>();

    /**
     * Gets logger.
     *
     * @param clazz  the clazz
     * @param groups the groups
     * @return the logger
     */
    public static Logger getLogger(Class<?> clazz, String ... groups) {
       return getLogger(clazz.getName(), groups);
    }

    /**
     * Gets logger.
     *
     * @param name   the name
     * @param groups the groups
     * @return the logger
     */
    public static Logger getLogger(String name, String...groups) {
        final Logger logger = LoggerFactory.getLogger(name);
        // With no groups the logger is returned untouched, so its level is never recomputed from
        // the overrides here.
        if (groups != null && groups.length > 0) {
            for (String group : groups) {
                // Each list is made once by computeIfAbsent, and copy-on-write lists take
                // concurrent adds and can be iterated while they change.
                List<String> classList = classesByGroup.computeIfAbsent(group, g -> new CopyOnWriteArrayList<>());
                // Nothing checks for duplicates, so calling this twice for the same name and group
                // adds the name twice and the group twice.
                classList.add(name);

                List<String> groupList = groupsByClass.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
                groupList.add(group);
            }

            updateLogLevel(logger);
        }
        return logger;
    }

    /**
     * Add to groups.
     *
     * @param clazz  the clazz
     * @param groups the groups
     */
    public static void addToGroups(Class<?> clazz, String...groups) {
        Log.getLogger(clazz.getName(), groups);
    }

    /**
     * Gets groups.
     *
     * @return the groups
     */
    public static Collection<String> getGroups() {
        return classesByGroup.keySet();
    }

    /**
     * Set class override.
     *
     * @param name  the name
     * @param level the level
     */
    public static void setClassOverride(String name, String level) {
        if (level != null) {
            classOverrides.put(name, Level.toLevel(level));
        } else {
            classOverrides.remove(name);
        }
        updateClassLogLevel(name);
    }

    /**
     * Set group override.
     *
     * @param group the group
     * @param level the level
     */
    public static void setGroupOverride(String group, String level) {
        if (level != null) {
            groupOverrides.put(group, Level.toLevel(level));
        } else {
            groupOverrides.remove(group);
        }
        List<String> classes = classesByGroup.get(group);
        if (classes != null) {
            for (String name : classes) {
                updateClassLogLevel(name);
            }
        }
    }

    /**
     * Update a logger's log level based on the current overrides.
     *
     * @param name the name
     */
    private static void updateClassLogLevel(String name) {
        updateLogLevel(LoggerFactory.getLogger(name));
    }

    /**
     * Update a logger's log level based on the current overrides.
     *
     * @param logger the logger
     */
    private static void updateLogLevel(Logger logger) {
        // The class override is the starting point, and the most verbose level among it and the
        // group overrides wins. For example, class WARN with group DEBUG gives DEBUG, because
        // DEBUG has the lower levelInt.
        Level level = classOverrides.get(logger.getName());

        List<String> groups = groupsByClass.get(logger.getName());
        if (groups != null) {
            for (String group : groups) {
                Level groupLevel = groupOverrides.get(group);
                if (level != null) {
                    if (groupLevel != null && groupLevel.levelInt < level.levelInt) {
                        level = groupLevel;
                    }
                } else {
                    // With no class override, each group simply replaces the level, so when only
                    // group overrides exist the last group in the list wins, not the most verbose
                    // one.
                    level = groupLevel;
                }
            }
        }
        // This cast requires Logback to be the SLF4J binding. A null level clears the logger's own
        // level so it inherits from its parent.
        ((ch.qos.logback.classic.Logger) logger).setLevel(level);
    }

    /**
     * Configure logging with the provided arguments
     *
     * @param logDir     the log directory
     * @param logName    the log file name
     * @param console    enable console logging
     * @param configFile a logback configuration file, if 'null' the default configuration on the classpath is
     *                   used
     */
    public static void configure(File logDir, String logName, boolean console, URL configFile) throws Exception {
        // The appender properties are reset before any optional setting, so a second call without
        // logDir or console turns those appenders back off.
        System.setProperty("kos.java.appender", "none");
        System.setProperty("kos.console.appender", "none");
        System.setProperty("kos.ui.appender", "none");

        if (logDir != null) {
            System.setProperty("kos.log.dir", logDir.getPath());
            // Defaults the log file name to kos.log when only a directory is given.
            System.setProperty("kos.log.name", logName != null ? logName : "kos.log");
            System.setProperty("kos.java.appender", "java");
            System.setProperty("kos.ui.appender", "ui");
        }

        if (console) {
            System.setProperty("kos.console.appender", "console");
        }

        if (configFile == null) {
            configFile = ClassLoader.getSystemResource("kos-logback.xml");
        }

        // Configure Logback
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ContextInitializer ci = new ContextInitializer(loggerContext);
        // Reset the context so we can reuse it
        loggerContext.reset();
        ci.configureByResource(configFile);
    }
}
