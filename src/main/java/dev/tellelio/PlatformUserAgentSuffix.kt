package dev.tellelio

/**
 * Example: "Linux 6.1; Java 17.0.15", read from the JVM's system properties.
 */
internal val platformUserAgentSuffix: String
    get() = "${System.getProperty("os.name")} ${System.getProperty("os.version")}; Java ${System.getProperty("java.version")}"
