/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: marks a listener method that receives the event of its one parameter's type.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An event handler method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** Whether a cancelled event is skipped. */
    boolean ignoreCancelled() default false;
}
