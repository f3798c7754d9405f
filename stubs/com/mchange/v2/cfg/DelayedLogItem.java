package com.mchange.v2.cfg;

// Stand-in for the outside package com.mchange.v2.cfg: a message kept to be logged later.
public final class DelayedLogItem
{
    /**
     * The stub has only FINE and WARNING, while the library's Level also has SEVERE, INFO, CONFIG,
     * FINER, FINEST, ALL and OFF.
     */
    public enum Level { FINE, WARNING }

    private final Level     level;
    private final String    text;
    private final Throwable exception;

    public DelayedLogItem( Level level, String text, Throwable exception )
    {
	this.level     = level;
	this.text      = text;
	this.exception = exception;
    }

    public DelayedLogItem( Level level, String text )
    { this( level, text, null ); }

    public Level getLevel()
    { return level; }

    public String getText()
    { return text; }

    public Throwable getException()
    { return exception; }
}
