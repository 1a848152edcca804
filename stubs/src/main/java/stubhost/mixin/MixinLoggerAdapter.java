// Stand-in host: Mixin's logger adapter. The real Mixin library asks its service for loggers; this
// one writes them to slf4j (slf4j-simple when the host runs), so Mixin's own messages (config
// selection, applied mixins, injection failures) show in the host's log beside everything else.
package stubhost.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class MixinLoggerAdapter extends LoggerAdapterAbstract {
    private final Logger logger;

    MixinLoggerAdapter(String id) {
        super(id);
        this.logger = LoggerFactory.getLogger(id);
    }

    @Override
    public String getType() {
        return "slf4j (stand-in host)";
    }

    @Override
    public void catching(Level level, Throwable thrown) {
        log(level, "Catching " + thrown, thrown);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        // Mixin writes "{}" placeholders, the same syntax slf4j formats; a trailing Throwable in
        // params is printed by slf4j as the stack trace.
        switch (level) {
            case FATAL, ERROR -> logger.error(message, params);
            case WARN -> logger.warn(message, params);
            case INFO -> logger.info(message, params);
            case DEBUG -> logger.debug(message, params);
            case TRACE -> logger.trace(message, params);
        }
    }

    @Override
    public void log(Level level, String message, Throwable thrown) {
        switch (level) {
            case FATAL, ERROR -> logger.error(message, thrown);
            case WARN -> logger.warn(message, thrown);
            case INFO -> logger.info(message, thrown);
            case DEBUG -> logger.debug(message, thrown);
            case TRACE -> logger.trace(message, thrown);
        }
    }

    @Override
    public <T extends Throwable> T throwing(T thrown) {
        log(Level.WARN, "Throwing " + thrown, thrown);
        return thrown;
    }
}
