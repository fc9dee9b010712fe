// Stand-in for Fabric Loader's @Environment: marks the side a class belongs to; the stand-in server ignores it.
package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Environment {
    EnvType value();
}
