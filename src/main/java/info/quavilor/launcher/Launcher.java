/*
 * Starts the server from a JSON configuration file and command-line options, then blocks until the
 * server stops. main first scans the raw arguments for --config and loads that file; the args4j
 * parser needs the loaded section objects before it can bind their fields. The parser is built
 * from StartupFlags plus every @Option field found by walking the configuration's nested sections.
 * Arguments are parsed after loading, so their values replace values from the file. BINDINGS is
 * used twice: to skip option sections whose binding class is absent, and to decide which bindings
 * the server gets.
 */
package info.quavilor.launcher;

import com.google.gson.JsonParser;

import info.quavilor.config.ConfigurationSection;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.server.Quavilor;
import info.quavilor.server.QuavilorServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.kohsuke.args4j.ClassParser;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionHandlerRegistry;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;
import org.kohsuke.args4j.spi.Setters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

    private static final Logger LOG = LoggerFactory.getLogger(Launcher.class);

    /**
     * Maps a configuration field name, which is also the "<key>.enabled" property prefix, to the
     * fully qualified binding class loaded by reflection.
     */
    private static final HashMap<String, String> BINDINGS = new HashMap<>();

    static {
        BINDINGS.put("mongo", "info.quavilor.mongo.OMongo");
        BINDINGS.put("redis", "info.quavilor.redis.ORedis");
        BINDINGS.put("events", "info.quavilor.events.redis.ORedisEvents");
        BINDINGS.put("s3", "info.quavilor.s3.S3");
        BINDINGS.put("gridfs", "info.quavilor.gridfs.OGridFs");
        BINDINGS.put("storm", "info.quavilor.storm.OStorm");
        BINDINGS.put("sns", "info.quavilor.sns.SNS");
        BINDINGS.put("locking", "info.quavilor.lockservice.RedisLockService");
        BINDINGS.put("elasticsearch", "info.quavilor.elasticsearch.OElasticSearch");
        BINDINGS.put("dynamodb", "info.quavilor.dynamodb.ODynamodb");
        BINDINGS.put("postgres", "info.quavilor.postgres.OPostgres");
        BINDINGS.put("cassandra", "info.quavilor.cassandra.OCassandra");
        BINDINGS.put("nsql", "info.quavilor.versant.OVersant");
        BINDINGS.put("mail", "info.quavilor.mail.Mailjet");

        // Boolean options then take an explicit value, so a setting enabled in the file can be
        // switched off with, for example, "--x false".
        OptionHandlerRegistry.getRegistry().registerHandler(boolean.class, ExplicitBooleanOptionHandler.class);
        OptionHandlerRegistry.getRegistry().registerHandler(Boolean.class, ExplicitBooleanOptionHandler.class);
    }

    /**
     * Declares --config so the full parser accepts it. The value the launcher uses comes from the
     * pre-scan in main.
     */
    static class StartupFlags {

        @Option(name = "--config", usage = "The main configuration file")
        protected Path config = null;

        public Path getConfig() {
            return config;
        }
    }

    public static void main(String[] args) throws Exception {
        StartupFlags flags = new StartupFlags();


        Path configPath = null;

        // Takes the first "--config" that has a following argument. For {"--config", "q.json",
        // "--y", "1"} this gives q.json. A trailing "--config" is ignored here, but the full parse
        // then fails on the missing operand and exits.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--config") && args.length > i + 1) {
                configPath = Paths.get(args[i + 1]);
                break;
            }
        }

        QuavilorConfiguration quavilorConfiguration;

        if (configPath != null) {
            // Made absolute so getParent() yields a base directory even for a bare file name such
            // as "quavilor.json".
            quavilorConfiguration = loadConfiguration(configPath.toAbsolutePath());
        } else {
            quavilorConfiguration = new QuavilorConfiguration();
        }

        // Runs after loading, so command-line values overwrite file values on the same section
        // objects. Runs before initLogging, so log options given as arguments take effect.
        parseConfigurationArgs(flags, quavilorConfiguration, args);

        initLogging(quavilorConfiguration.log());

        QuavilorServer server = createServer(quavilorConfiguration);

        try {
            server.start();
            server.join();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Changes the live log4j configuration obtained through the current context rather than
     * creating a new one.
     */
    private static void initLogging(QuavilorConfiguration.LogConfig log) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        if (log.path() != null) {
            Layout<? extends Serializable> layout = PatternLayout.newBuilder()
                    .withPattern("%r [%t] %p %c %x - %m%n")
                    .withConfiguration(config)
                    .build();
            // The append argument is "false", so an existing log file is overwritten on each
            // start. Output goes through a 4000-byte buffer.
            Appender appender = FileAppender.createAppender(log.path().toString(), "false",
                    "false",
                    "File", "true", "false",
                    "true",
                    "4000", layout, null, "false", null, config);

            // The appender is attached to the root logger config (name ""), so every logger that
            // inherits from the root also writes to the file.
            appender.start();
            config.addAppender(appender);
            config.getLoggerConfig("").addAppender(appender, null, null);
        }

        // Only the info.quavilor logger's level changes; the name is upper-cased to match level
        // names.
        config.getLoggerConfig("info.quavilor").setLevel(Level.getLevel(log.level().toUpperCase()));

        // Without this call, loggers that already exist keep the configuration they had before
        // these changes.
        ctx.updateLoggers();
    }

    /**
     * Each binding is added only when its "<key>.enabled" property is true. HashMap iteration
     * order is unspecified, so bindings are added in no fixed order.
     */
    private static QuavilorServer createServer(QuavilorConfiguration configuration) throws ClassNotFoundException {
        QuavilorServer server = new QuavilorServer(configuration);

        for (Map.Entry<String, String> entry : BINDINGS.entrySet()) {
            if ((Boolean) configuration.getProperty(entry.getKey() + ".enabled", Boolean.class)) {

                // Unlike the option scan, a missing class here propagates out of main. A class
                // that is not an Quavilor subtype fails in asSubclass.
                Class<? extends Quavilor> binding = Class.forName(entry.getValue()).
                        asSubclass(Quavilor.class);

                server.addBinding(binding);
            }
        }

        return server;
    }

    private static QuavilorConfiguration loadConfiguration(Path configPath) throws IOException {
        if (configPath != null) {
            try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(configPath))) {
                // The config file's directory is passed to fromJson as the base path. main makes
                // the path absolute first, so the parent is never null there.
                Path basePath = configPath.getParent();

                return QuavilorConfiguration.fromJson(new JsonParser().parse(reader), basePath);
            }
        } else {
            return new QuavilorConfiguration();
        }
    }

    private static void parseConfigurationArgs(StartupFlags flags, QuavilorConfiguration configuration, String[] args) throws CmdLineException {
        // The parser is created with no bean, and options are added by hand. This lets fields from
        // several objects share one parser.
        CmdLineParser parser = new CmdLineParser(null);
        ClassParser classParser = new ClassParser();
        classParser.parse(flags, parser);

        parseConfigurationClass(parser, configuration);

        // A parse error prints the message and usage to stderr and ends the process with status 1,
        // so no exception leaves this method.
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e);
            parser.printUsage(System.err);
            System.exit(1);
        }
    }

    private static void parseConfigurationClass(CmdLineParser parser, ConfigurationSection section) throws CmdLineException {
        for (Class c = section.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (ConfigurationSection.class.isAssignableFrom(f.getType())) {
                    try {
                        // Class.forName only checks that the binding exists. If, say, the class
                        // for "redis" is not on the classpath, the redis section registers no
                        // options, and passing one of them fails as an unknown option.
                        String bindingClassPath = BINDINGS.get(f.getName());

                        if (bindingClassPath != null) {
                            Class.forName(bindingClassPath);
                        }

                        f.setAccessible(true);
                        parseConfigurationClass(parser, (ConfigurationSection) f.get(section));
                    } catch (IllegalAccessException e) {
                        throw new CmdLineException(parser, e);
                    } catch (ClassNotFoundException e) {
                        // binding not on the classpath: its section gets no options
                    }
                } else {
                    Option o = f.getAnnotation(Option.class);
                    if (o != null) {
                        parser.addOption(Setters.create(f, section), o);
                    }
                }
            }
        }
    }

}
