/*
 * Stand-in for the script-bridge host's marker (the host is served by no registry): the field must
 * be present when the host builds the object from JSON.
 */
package io.dcloud.uts;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonNotNull {
}
