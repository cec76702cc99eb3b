// Stand-in for the host platform's LogFactory: loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String format, Object... args) {
                String msg = format;
                for (Object arg : args) {
                    msg = msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.info(msg);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(Throwable t) {
                logger.log(Level.WARNING, t.getMessage(), t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }
        };
    }
}
