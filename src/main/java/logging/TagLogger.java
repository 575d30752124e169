package logging;

import timing.TimingLogger;
import utils.PrefixedLogger2;

/**
 * A logger whose lines start with a tag.
 */
public class TagLogger extends PrefixedLogger2 implements TimingLogger {
    public TagLogger(String tag) {
        super(tag);
    }
}
