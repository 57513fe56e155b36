/*
 * Holds one public static array of settings file names: "neo-" XML files plus properties and
 * config files. The field is neither final nor copied, so a change made through it is seen by
 * every reader.
 */
package coldfusion.centralconfig.client;

public class CentralConfigClientUtil {
    // the ColdFusion settings files that the Central Config Server keeps
    public static String[] cfSettingsFiles = {
            "neo-runtime.xml", "neo-datasource.xml", "neo-mail.xml", "neo-cron.xml", "neo-debug.xml",
            "neo-logging.xml", "neo-security.xml", "neo-clientstore.xml", "neo-metric.xml", "neo-monitor.xml",
            "neo-event.xml", "neo-drivers.xml", "neo-xmlrpc.xml", "neo-watch.xml",
            "jvm.config", "memcachedcache.properties", "rediscache.properties", "cache.ccf",
            "quartz.properties", "license.properties", "graphql_serviceconfig.pom"
    };
}
